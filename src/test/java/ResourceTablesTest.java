/*
 * Checks three resource-id tables by reflection: each test reads a table into name-sorted maps
 * through read and asserts rules on the values. Plain ids must be app ids whose type byte belongs
 * to one type only, names shared between tables must hold the same value, and styleable index
 * constants must point at the matching attribute id in their array. Failure messages use where to
 * name the offending field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** Checks the three mirrored resource-id tables against the rules their callers rely on. */
public class ResourceTablesTest {

    /**
     * These are the tables every test walks; the styleable test relies on each one declaring attr
     * and styleable types.
     */
    private static final Class<?>[] TABLES = {
        android.support.v4.R.class,
        com.google.android.gms.ads.R.class,
        com.google.android.gms.appindexing.R.class,
    };

    /**
     * Ids for platform attributes, used when a styleable constant names an attribute with the
     * android_ prefix rather than one from the table's own attr type.
     */
    private static final Map<String, Integer> PLATFORM_ATTRS = new HashMap<String, Integer>();

    static {
        PLATFORM_ATTRS.put("background", 0x010100d4);
        PLATFORM_ATTRS.put("orientation", 0x010100c4);
        PLATFORM_ATTRS.put("textSize", 0x01010095);
        PLATFORM_ATTRS.put("textColor", 0x01010098);
    }

    /** Reads a table as type name to (field name to value). */
    private static Map<String, Map<String, Object>> read(Class<?> table) throws IllegalAccessException {
        // Tree maps keep types and fields in name order, so failures are found in a stable order;
        // only static fields are read, which is why field.get can take null.
        Map<String, Map<String, Object>> types = new TreeMap<String, Map<String, Object>>();
        for (Class<?> type : table.getDeclaredClasses()) {
            Map<String, Object> fields = new TreeMap<String, Object>();
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    fields.put(field.getName(), field.get(null));
                }
            }
            types.put(type.getSimpleName(), fields);
        }
        return types;
    }

    private static String where(Class<?> table, String type, String name) {
        return table.getName() + "." + type + "." + name;
    }

    @Test
    public void eachTypeHoldsUniqueIdsUnderItsOwnTypeByte() throws IllegalAccessException {
        for (Class<?> table : TABLES) {
            // Maps each type byte to the first type that used it, shared across all types of one
            // table.
            Map<Integer, String> typeOfByte = new HashMap<Integer, String>();
            for (Map.Entry<String, Map<String, Object>> type : read(table).entrySet()) {
                // Styleable entries are arrays and indexes rather than ids, so the id rules do not
                // apply to them.
                if (type.getKey().equals("styleable")) {
                    continue;
                }
                Map<Integer, String> nameOfId = new HashMap<Integer, String>();
                Integer typeByte = null;
                for (Map.Entry<String, Object> field : type.getValue().entrySet()) {
                    String at = where(table, type.getKey(), field.getKey());
                    int id = (Integer) field.getValue();
                    // For 0x7f040012, id >>> 24 is 0x7f and the type byte (id >>> 16) & 0xff is
                    // 0x04.
                    assertEquals(at + " is not an app id", 0x7f, id >>> 24);
                    if (typeByte == null) {
                        // The first field fixes the type byte for the whole type; put returns the
                        // previous owner of that byte, which must be none, and the message's get
                        // runs before put so it names that owner.
                        typeByte = (id >>> 16) & 0xff;
                        assertNull(at + " shares its type byte with " + typeOfByte.get(typeByte),
                                typeOfByte.put(typeByte, type.getKey()));
                    }
                    assertEquals(at + " has another type byte", (int) typeByte, (id >>> 16) & 0xff);
                    // Same pattern for duplicate ids within a type: put returns the name already
                    // holding the id.
                    assertNull(at + " shares its id with " + nameOfId.get(id), nameOfId.put(id, field.getKey()));
                }
            }
        }
    }

    @Test
    public void mirroredNamesHoldTheSameValues() throws IllegalAccessException {
        // Each unordered pair of tables is compared once, because j starts after i.
        for (int i = 0; i < TABLES.length; i++) {
            Map<String, Map<String, Object>> first = read(TABLES[i]);
            for (int j = i + 1; j < TABLES.length; j++) {
                Map<String, Map<String, Object>> second = read(TABLES[j]);
                for (Map.Entry<String, Map<String, Object>> type : first.entrySet()) {
                    Map<String, Object> other = second.get(type.getKey());
                    for (Map.Entry<String, Object> field : type.getValue().entrySet()) {
                        // Names found in only one table of the pair are skipped; name coverage is
                        // checked separately below.
                        if (other == null || !other.containsKey(field.getKey())) {
                            continue;
                        }
                        String at = where(TABLES[i], type.getKey(), field.getKey()) + " and " + TABLES[j].getName();
                        Object mirror = other.get(field.getKey());
                        // Arrays are compared element by element, because equals on int[] compares
                        // identity.
                        if (field.getValue() instanceof int[]) {
                            assertArrayEquals(at, (int[]) field.getValue(), (int[]) mirror);
                        } else {
                            assertEquals(at, field.getValue(), mirror);
                        }
                    }
                }
            }
        }
        // Only the ads and appindexing tables must carry each other's names, in both directions;
        // the support table may hold other names.
        assertCarriesAllNames(com.google.android.gms.ads.R.class, com.google.android.gms.appindexing.R.class);
        assertCarriesAllNames(com.google.android.gms.appindexing.R.class, com.google.android.gms.ads.R.class);
    }

    /**
     * Every type and field name in from must exist in to; values are not compared here.
     */
    private static void assertCarriesAllNames(Class<?> from, Class<?> to) throws IllegalAccessException {
        Map<String, Map<String, Object>> other = read(to);
        for (Map.Entry<String, Map<String, Object>> type : read(from).entrySet()) {
            for (String name : type.getValue().keySet()) {
                assertTrue(where(from, type.getKey(), name) + " is missing from " + to.getName(),
                        other.containsKey(type.getKey()) && other.get(type.getKey()).containsKey(name));
            }
        }
    }

    @Test
    public void styleableIndexesPointAtTheirAttributes() throws IllegalAccessException {
        for (Class<?> table : TABLES) {
            Map<String, Map<String, Object>> types = read(table);
            Map<String, Object> attrs = types.get("attr");
            Map<String, Object> styleable = types.get("styleable");
            // Per array, counts how many index constants name each slot; the second loop fills
            // these counts.
            Map<String, int[]> slotsNamed = new HashMap<String, int[]>();
            for (Map.Entry<String, Object> field : styleable.entrySet()) {
                if (field.getValue() instanceof int[]) {
                    int[] array = (int[]) field.getValue();
                    // Array entries must strictly ascend, so a repeated id also fails here.
                    for (int k = 1; k < array.length; k++) {
                        assertTrue(where(table, "styleable", field.getKey()) + " does not ascend at " + k,
                                array[k - 1] < array[k]);
                    }
                    slotsNamed.put(field.getKey(), new int[array.length]);
                }
            }
            for (Map.Entry<String, Object> field : styleable.entrySet()) {
                if (field.getValue() instanceof int[]) {
                    continue;
                }
                String at = where(table, "styleable", field.getKey());
                String array = null;
                for (String name : slotsNamed.keySet()) {
                    // The longest matching array name wins because one array name can prefix
                    // another: with Foo and Foo_Bar, the constant Foo_Bar_x belongs to Foo_Bar.
                    if (field.getKey().startsWith(name + "_") && (array == null || name.length() > array.length())) {
                        array = name;
                    }
                }
                assertTrue(at + " names no array", array != null);
                // What follows the array name and underscore is the attribute; android_textSize,
                // for example, resolves to PLATFORM_ATTRS textSize, 0x01010095.
                String attr = field.getKey().substring(array.length() + 1);
                Object expected = attr.startsWith("android_")
                        ? PLATFORM_ATTRS.get(attr.substring("android_".length())) : attrs.get(attr);
                assertTrue(at + " names no known attribute", expected != null);
                int index = (Integer) field.getValue();
                int[] ids = (int[]) styleable.get(array);
                // The index must lie inside the array before its slot can be compared with the
                // attribute's id.
                assertTrue(at + " is past the end of " + array, index >= 0 && index < ids.length);
                assertEquals(at + " points at the wrong slot", expected, ids[index]);
                slotsNamed.get(array)[index]++;
            }
            // Each slot must be named by exactly one constant: a count of zero leaves an id with
            // no index, and two means two constants share one slot.
            for (Map.Entry<String, int[]> array : slotsNamed.entrySet()) {
                for (int k = 0; k < array.getValue().length; k++) {
                    assertEquals(where(table, "styleable", array.getKey()) + " slot " + k + " index constants",
                            1, array.getValue()[k]);
                }
            }
        }
    }
}
