/*
 * Resolves a resource id by reflection from a package, a resource type and an entry name given on
 * the command line, and prints it in hex. Too few arguments exit with status 2, while each failed
 * lookup goes through fail and exits with status 1 and a message naming what was missing.
 */
import java.lang.reflect.Field;

/**
 * Prints a resource id that a caller knows only by name at run time:
 * java -cp target/classes example/ResourceLookup.java <package> <type> <name>
 */
public class ResourceLookup {

    public static void main(String[] args) throws IllegalAccessException {
        if (args.length < 3) {
            System.err.println("usage: ResourceLookup <package> <type> <name>");
            System.exit(2);
        }
        try {
            Class.forName(args[0] + ".R");
        } catch (ClassNotFoundException e) {
            fail("no R class in package " + args[0]);
        }
        Class<?> type;
        try {
            type = Class.forName(args[0] + ".R$" + args[1]);
        } catch (ClassNotFoundException e) {
            fail("no type " + args[1] + " in " + args[0] + ".R");
            // This return never runs after fail exits, but it lets the compiler see that type is
            // assigned on every path that reaches its use.
            return;
        }
        Field field;
        try {
            field = type.getField(args[2]);
        } catch (NoSuchFieldException e) {
            fail("no " + args[1] + " named " + args[2] + " in " + args[0] + ".R");
            return;
        }
        Object value = field.get(null);
        if (value instanceof int[]) {
            StringBuilder out = new StringBuilder("[");
            for (int id : (int[]) value) {
                // The separator is added only once something follows the opening bracket, so ids
                // 0x7f010000 and 0x7f010001 print as [0x7f010000, 0x7f010001].
                out.append(out.length() > 1 ? ", " : "").append(String.format("0x%08x", id));
            }
            System.out.println(out.append(']'));
        } else {
            System.out.println(String.format("0x%08x", value));
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
