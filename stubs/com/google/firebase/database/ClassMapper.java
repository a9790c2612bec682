// Stand-in for Firebase Realtime Database's object mapping: app values and beans to tree nodes and back, by Firebase's rules.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writing: null, String, Boolean, whole numbers (stored as Long, as the server returns them),
 * other numbers (Double), Map with String keys, List, enums (by name) and beans (the values of
 * their public getters getX()/isX() and public fields). Empty maps and nulls leave no node.
 * Reading: numbers convert between Long, Double, Integer and Float; String and Boolean do not
 * convert. A bean's key goes to the setter whose property name equals it, else to the field of
 * that exact name (a private field counts only when some property has its name, ignoring case).
 * A property name is the method name without its prefix, the leading capitals in lower case:
 * getAttendance gives "attendance", getURL gives "url".
 */
final class ClassMapper {

    private static final String TAG = "ClassMapper";
    private static final Map<Class<?>, BeanInfo> sBeans = new ConcurrentHashMap<>();

    private ClassMapper() {
    }

    // ---- writing -------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static Object toNode(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Short and Byte are stored here as a Long; Firebase instead throws a DatabaseException
        // for any number type other than Integer, Long, Double and Float.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.floor(d) && !Double.isInfinite(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) {
            throw new DatabaseException("Can't store a number of type " + value.getClass().getSimpleName());
        }
        if (value instanceof Character) {
            throw new DatabaseException("Can't store a char; store a String");
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Can't store an array; store a List");
        }
        if (value instanceof Map) {
            TreeMap<String, Object> branch = JsonTree.newBranch();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Can't store a Map whose keys are not Strings");
                }
                String key = (String) entry.getKey();
                if (!JsonTree.isValidKey(key)) {
                    throw new DatabaseException("Key " + key + " holds one of / . # $ [ ]");
                }
                putChild(branch, key, entry.getValue());
            }
            return branch.isEmpty() ? null : branch;
        }
        if (value instanceof Collection) {
            if (!(value instanceof List)) {
                throw new DatabaseException("Can't store a Collection that is not a List");
            }
            TreeMap<String, Object> branch = JsonTree.newBranch();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(branch, String.valueOf(i), list.get(i));
            }
            return branch.isEmpty() ? null : branch;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        BeanInfo bean = beanInfo(value.getClass());
        TreeMap<String, Object> branch = JsonTree.newBranch();
        for (Map.Entry<String, Method> getter : bean.getters.entrySet()) {
            putChild(branch, getter.getKey(), invoke(getter.getValue(), value));
        }
        for (Map.Entry<String, Field> field : bean.publicFields.entrySet()) {
            if (!bean.getters.containsKey(field.getKey())) {
                try {
                    putChild(branch, field.getKey(), field.getValue().get(value));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Reading " + field.getKey() + " failed", e);
                }
            }
        }
        return branch.isEmpty() ? null : branch;
    }

    private static void putChild(TreeMap<String, Object> branch, String key, Object value) {
        Object node = toNode(value);
        if (node != null) {
            branch.put(key, node);
        }
    }

    // ---- reading -------------------------------------------------------------------------------

    /** A node as plain values: HashMap, ArrayList (for keys 0..n), Long, Double, String, Boolean. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> branch = (Map<?, ?>) node;
        if (isArrayLike(branch)) {
            return toList(branch, Object.class);
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : branch.entrySet()) {
            map.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    private static boolean isArrayLike(Map<?, ?> branch) {
        int max = -1;
        for (Object key : branch.keySet()) {
            Integer index = JsonTree.intKey((String) key);
            if (index == null || index < 0) {
                return false;
            }
            max = Math.max(max, index);
        }
        return max < 2 * branch.size();
    }

    private static List<Object> toList(Map<?, ?> branch, Type elementType) {
        ArrayList<Object> list = new ArrayList<>();
        for (Map.Entry<?, ?> entry : branch.entrySet()) {
            int index = JsonTree.intKey((String) entry.getKey());
            while (list.size() < index) {
                list.add(null);
            }
            list.add(convert(entry.getValue(), elementType));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        return (T) convert(node, (Type) type);
    }

    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] args = parameterized.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                if (args[0] != String.class) {
                    throw new DatabaseException("Can't read into a Map keyed by " + args[0]);
                }
                return toMap(node, args[1]);
            }
            if (Collection.class.isAssignableFrom(raw)) {
                if (!List.class.isAssignableFrom(raw)) {
                    throw new DatabaseException("Can't read into a Collection that is not a List");
                }
                return toListOf(node, args[0]);
            }
            return convert(node, raw);
        }
        if (type instanceof WildcardType) {
            return convert(node, ((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return convert(node, ((TypeVariable<?>) type).getBounds()[0]);
        }
        if (!(type instanceof Class)) {
            throw new DatabaseException("Can't read into " + type);
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            return toPlain(node);
        }
        if (cls.isPrimitive() || cls == String.class || cls == Boolean.class || Number.class.isAssignableFrom(cls)
                || cls == Character.class) {
            return toScalar(node, cls);
        }
        if (cls.isEnum()) {
            if (!(node instanceof String)) {
                throw failed(node, cls);
            }
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(node)) {
                    return constant;
                }
            }
            throw new DatabaseException("No " + cls.getName() + " constant named " + node);
        }
        if (cls.isArray()) {
            throw new DatabaseException("Can't read into an array; read a List");
        }
        if (Map.class.isAssignableFrom(cls)) {
            return toMap(node, Object.class);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            if (!List.class.isAssignableFrom(cls)) {
                throw new DatabaseException("Can't read into a Collection that is not a List");
            }
            return toListOf(node, Object.class);
        }
        return toBean(node, cls);
    }

    private static HashMap<String, Object> toMap(Object node, Type valueType) {
        if (!(node instanceof Map)) {
            throw new DatabaseException("A map was wanted here, the data holds " + node.getClass());
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), convert(entry.getValue(), valueType));
        }
        return map;
    }

    private static List<Object> toListOf(Object node, Type elementType) {
        if (!(node instanceof Map) || !isArrayLike((Map<?, ?>) node)) {
            throw new DatabaseException("A list was wanted here, the data holds "
                    + (node instanceof Map ? HashMap.class : node.getClass()));
        }
        return toList((Map<?, ?>) node, elementType);
    }

    private static Object toScalar(Object node, Class<?> cls) {
        if (cls == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw failed(node, cls);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw failed(node, cls);
        }
        if (!(node instanceof Number)) {
            throw failed(node, cls);
        }
        Number number = (Number) node;
        if (cls == Integer.class || cls == int.class) {
            double d = number.doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Too large for an int: " + d
                        + ". Did you mean to use a long or double instead of an int?");
            }
            return number.intValue();
        }
        if (cls == Long.class || cls == long.class) {
            if (node instanceof Double) {
                double d = number.doubleValue();
                if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
                    throw new DatabaseException("Too large for a long: " + d
                            + ". Did you mean to use a double instead of a long?");
                }
            }
            return number.longValue();
        }
        if (cls == Double.class || cls == double.class) {
            return number.doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return number.floatValue();
        }
        throw new DatabaseException("Can't read into " + cls.getSimpleName());
    }

    private static DatabaseException failed(Object node, Class<?> cls) {
        return new DatabaseException("A " + node.getClass().getName() + " does not read as " + cls.getSimpleName());
    }

    private static Object toBean(Object node, Class<?> cls) {
        if (!(node instanceof Map)) {
            throw new DatabaseException("A " + node.getClass().getName() + " does not read as " + cls.getName());
        }
        BeanInfo bean = beanInfo(cls);
        Object instance = bean.newInstance();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            String key = (String) entry.getKey();
            Method setter = bean.setters.get(key);
            if (setter != null) {
                invoke(setter, instance, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                continue;
            }
            Field field = bean.fields.get(key);
            if (field != null) {
                try {
                    field.set(instance, convert(entry.getValue(), field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Setting " + key + " on " + cls.getName() + " failed", e);
                }
                continue;
            }
            // A class marked ThrowOnExtraProperties is treated like any other here, so an unknown
            // key is only logged; Firebase throws a DatabaseException for it.
            if (!bean.ignoreExtraProperties) {
                Log.w(TAG, "No setter/field for " + key + " found on class " + cls.getName());
            }
        }
        return instance;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Calling " + method.getName() + " on " + target.getClass().getName() + " failed", e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new DatabaseException("Calling " + method.getName() + " on " + target.getClass().getName() + " failed", e);
        }
    }

    // ---- beans ---------------------------------------------------------------------------------

    private static BeanInfo beanInfo(Class<?> cls) {
        BeanInfo bean = sBeans.get(cls);
        if (bean == null) {
            bean = new BeanInfo(cls);
            sBeans.put(cls, bean);
        }
        return bean;
    }

    static String propertyName(String methodName) {
        String prefix = methodName.startsWith("is") ? "is" : methodName.substring(0, 3);
        char[] chars = methodName.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static final class BeanInfo {
        final Class<?> cls;
        final boolean ignoreExtraProperties;
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Field> publicFields = new LinkedHashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        BeanInfo(Class<?> cls) {
            this.cls = cls;
            ignoreExtraProperties = cls.isAnnotationPresent(IgnoreExtraProperties.class);
            Set<String> lowerCaseProperties = new HashSet<>();
            for (Method method : cls.getMethods()) {
                if (isGetter(method)) {
                    String name = propertyName(method.getName());
                    // A second getter that yields the same property name (getActive and isActive
                    // both give "active") is silently skipped here, keeping whichever getMethods
                    // lists first; Firebase throws a DatabaseException for conflicting getters.
                    if (!getters.containsKey(name)) {
                        method.setAccessible(true);
                        getters.put(name, method);
                        lowerCaseProperties.add(name.toLowerCase(Locale.US));
                    }
                }
            }
            for (Field field : cls.getFields()) {
                if (isProperty(field)) {
                    field.setAccessible(true);
                    publicFields.put(field.getName(), field);
                    lowerCaseProperties.add(field.getName().toLowerCase(Locale.US));
                }
            }
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (isSetter(method)) {
                        String name = propertyName(method.getName());
                        if (!setters.containsKey(name)) {
                            method.setAccessible(true);
                            setters.put(name, method);
                            lowerCaseProperties.add(name.toLowerCase(Locale.US));
                        }
                    }
                }
            }
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (isProperty(field) && !fields.containsKey(field.getName())
                            && (Modifier.isPublic(field.getModifiers())
                            || lowerCaseProperties.contains(field.getName().toLowerCase(Locale.US)))) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
        }

        Object newInstance() {
            try {
                Constructor<?> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException(cls.getName() + " has no constructor without arguments");
            } catch (InvocationTargetException e) {
                throw new DatabaseException("Constructing " + cls.getName() + " failed", e.getCause());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new DatabaseException("Constructing " + cls.getName() + " failed", e);
            }
        }

        private static boolean isGetter(Method method) {
            String name = method.getName();
            boolean prefixed = (name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2);
            // No annotation is read here except IgnoreExtraProperties, so members marked Exclude
            // are still mapped and PropertyName does not rename them; Firebase leaves out members
            // marked Exclude and uses the name PropertyName gives.
            return prefixed && !name.equals("getClass") && method.getParameterTypes().length == 0
                    && method.getReturnType() != void.class && !Modifier.isStatic(method.getModifiers())
                    && !method.isBridge() && !method.isSynthetic() && method.getDeclaringClass() != Object.class;
        }

        private static boolean isSetter(Method method) {
            String name = method.getName();
            return name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                    && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())
                    && !method.isBridge() && !method.isSynthetic();
        }

        private static boolean isProperty(Field field) {
            int modifiers = field.getModifiers();
            return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
        }
    }
}
