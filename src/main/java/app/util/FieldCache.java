/*
 * Collects every declared field of a class and its superclasses through reflection and makes each
 * one accessible. The result is cached per class in a 500-entry least-recently-used map. Fields
 * are returned whether or not they carry annotations, each wrapped with its annotation list.
 */
package app.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldCache {

    private static final LruCache2 cache = new LruCache2();

    public static List<FieldInfo> getAnnotatedFields(final Class<?> classObject) {
        // Callers receive the cached list itself, so changing it changes what later calls for the
        // same class see.
        List<FieldInfo> fields = cache.get(classObject);
        if ( fields == null ){
            fields = new ArrayList<FieldInfo>();
            // The order runs from the given class up toward Object, with each class's own fields
            // kept together.
            final List<Class<?>> classes = getClassHierarchy(classObject);
            for ( final Class<?> clazz : classes ){
                final Field[] declaredFields = clazz.getDeclaredFields();
                AccessibleObject.setAccessible(declaredFields, true);

                for (final Field field : declaredFields) {
                    fields.add(new FieldInfo(clazz, field));
                }
            }
            cache.put(classObject, fields);
        }
        return fields;
    }

    private static List<Class<?>> getClassHierarchy(Class<?> classObject) {
        final List<Class<?>> list = new ArrayList<Class<?>>();
        // Object is excluded, and synthetic classes are skipped while their superclasses are still
        // walked.
        while (classObject != null && !classObject.equals(Object.class)) {
            if ( classObject.isSynthetic() == false ) {
                list.add(classObject);
            }
            classObject = classObject.getSuperclass();
        }
        return list;
    }

    public static class FieldInfo {

        public FieldInfo(Class<?> cls, final Field f){
            this.field = f;

            f.setAccessible(true);
            this.annotations = Collections.unmodifiableCollection(Arrays.asList(field.getAnnotations()));
        }

        public Collection<Annotation> getAnnotations(){
            return annotations;
        }

        public Field getField(){
            return field;
        }

        private final Field field;
        private final Collection<Annotation> annotations;
    }

    private static class LruCache2 extends LinkedHashMap<Class<?>, List<FieldInfo>> {

        public LruCache2() {
            // Passing true selects access order, so get moves an entry to the newest end and
            // eviction drops the least recently used class.
            super(MAX_SIZE, 0.7f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Class<?>, List<FieldInfo>> eldest) {
            // Called after each put; returning true removes the eldest entry once the map holds
            // more than 500 classes.
            return size() > MAX_SIZE;
        }

        private static final int MAX_SIZE = 500;
    }
}
