/*
 * Reflection helpers that read entity properties through their getters and compare two instances
 * of an entity. calculateChanges walks the fields marked Auditable and reads both values with
 * retrieveObjectValue, which resolves the getter with getGetterMethodName and can follow dotted
 * paths through nested entities. It returns one Change per field whose value differs. Getter names
 * are resolved from declared methods, so a getter must be declared on the entity's own class.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.audit.event.Change;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Entities application util accessors
 *
 */
public class CrudUtil {
    /**
     * Compares the {@link Auditable} fields of both entities.
     * @param oldEntity
     * @param newEntity
     * @return the changes between oldEntity and newEntity
     * @throws AuditException
     */
    public static List<Change> calculateChanges(AbstractEntity<Serializable> oldEntity,
            AbstractEntity<Serializable> newEntity) throws AuditException {
        List<Change> changes = new ArrayList<Change>();
        // Only fields declared on oldEntity's own class are examined, not inherited ones, and
        // newEntity is read by the same property names.
        for (Field field : oldEntity.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Auditable.class)) {
                String property = field.getName();
                Object oldValue = retrieveObjectValue(oldEntity, property);
                Object newValue = retrieveObjectValue(newEntity, property);
                // Identical references, including two nulls, count as unchanged, while a null old
                // value with a non-null new one always counts as a change.
                if (oldValue != newValue) {
                    if (oldValue != null) {
                        if (oldValue.equals(newValue)) {
                            continue;
                        }
                        // A null new value is a change, and is not compared as a collection.
                        if (oldValue instanceof Collection<?> && newValue instanceof Collection<?>) {
                            // Two empty collections count as equal even when their types differ.
                            if (((Collection<?>)oldValue).isEmpty() && ((Collection<?>)newValue).isEmpty()) {
                                continue;
                            } else {
                                Collection<?> oldCollection = (Collection<?>)oldValue;
                                Collection<?> newCollection = (Collection<?>)newValue;
                                // The subtractions count duplicates, so both are empty only when
                                // the same elements occur the same number of times: [a, b] against
                                // [b, a] gives no change, while [a, a] against [a] leaves [a] and
                                // records one.
                                Collection<?> newFromOld = CollectionUtils.subtract(oldCollection, newCollection);
                                Collection<?> oldFromNew = CollectionUtils.subtract(newCollection, oldCollection);
                                if (newFromOld.isEmpty() && oldFromNew.isEmpty()) {
                                    continue;
                                }
                            }
                        }
                    }
                    Change change = new Change(property, oldValue, newValue);
                    changes.add(change);
                }
            }
        }
        return changes;
    }
    
    /**
     * Converts <code>methodName</code> to the property name
     * @param methodName
     * @return method property name
     */
    public static String getPropertyName(String methodName) {
        // Names of three characters or fewer cannot hold a prefix plus a property, so they give
        // null, as do names not starting with get or set.
        if (StringUtil.isEmpty(methodName) || methodName.length() <= 3) {
            return null;
        }
        if (!methodName.startsWith("get") && !methodName.startsWith("set")) {
            return null;
        }
        // The fourth character is lowercased and joined to the rest: getFirstName gives firstName
        // and setX gives x; an is prefix is not recognised.
        String prop = methodName.substring(4);
        char c = Character.toLowerCase(methodName.charAt(3));
        return c + prop;
    }
    
    /**
     * Finds the name of the 'get' or 'is' getter for <code>propertyName</code>
     * @param classs
     * @param propertyName
     * @return getter method name
     */
    public static String getGetterMethodName(Class<?> classs, String propertyName) throws NoSuchMethodException {
        // Null or empty property names give null rather than an exception.
        if (StringUtil.isEmpty(propertyName) || propertyName.length() <= 0) {
            return null;
        }
        // Try 'get' first
        char c = Character.toUpperCase(propertyName.charAt(0));
        // For property name the candidates are getName and then isName; only the first character
        // is uppercased.
        String getter = "get" + c + propertyName.substring(1);
        try {
            // getDeclaredMethod sees only parameterless methods declared on this class itself,
            // including non-public ones.
            classs.getDeclaredMethod(getter);
        } catch (NoSuchMethodException e) {
            // try boolean idiom
            getter = "is" + c + propertyName.substring(1);
            try {
                classs.getDeclaredMethod(getter);
            }
            catch (NoSuchMethodException e1) {
                // Thrown only when neither the get nor the is name exists, naming the property and
                // class.
                throw new NoSuchMethodException("No getter method with 'get' or 'is' for property " + propertyName + " "
                        + "in class " + classs.getCanonicalName());
            }
        }
        return getter;
    }
    
    /**
     * @param entity
     * @param property
     * @return the value of the property for entity
     * @throws AuditException
     */
    @SuppressWarnings("unchecked")
    public static Object retrieveObjectValue(AbstractEntity<Serializable> entity,
            String property) throws AuditException {
        // A dotted path such as customer.name reads customer from this entity, then recurses with
        // name on that value, which must be an AbstractEntity.
        if (property.contains(".")) {
            String[] props = property.split("\\.");
            try {
                Method method = entity.getClass().getDeclaredMethod(getGetterMethodName(entity.getClass(), props[0]));
                // Needed because getDeclaredMethod can return a non-public getter.
                method.setAccessible(true);
                AbstractEntity<Serializable> ivalue = (AbstractEntity<Serializable>)method.invoke(entity);
                // A null link anywhere in the path gives null for the whole path instead of an
                // error.
                if (ivalue == null) {
                    return null;
                } else {
                    return retrieveObjectValue(ivalue, property.substring(props[0].length() + 1));
                }
            } catch (Exception e) {
                // Any failure, from a missing getter to a wrong cast or an exception inside the
                // getter, is wrapped in AuditException.
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
        else {
            try {
                Method method = entity.getClass().getDeclaredMethod(getGetterMethodName(entity.getClass(), property));
                method.setAccessible(true);
                return method.invoke(entity);
            } catch (Exception e) {
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
    }
    
    /**
     * @param entity
     * @param property
     * @return the type of the property for entity
     * @throws AuditException
     */
    @SuppressWarnings("unchecked")
    public static Class<?> retrieveObjectType(AbstractEntity<Serializable> entity, String property) throws AuditException {
        if (property.contains(".")) {
            String[] props = property.split("\\.");
            try {
                // Unlike retrieveObjectValue this needs public getters because getMethod is used,
                // though the name is still resolved from declared methods.
                Method method = entity.getClass().getMethod(getGetterMethodName(entity.getClass(), props[0]));
                AbstractEntity<Serializable> ivalue = (AbstractEntity<Serializable>)method.invoke(entity);
                return retrieveObjectType(ivalue, property.substring(props[0].length() + 1));
            } catch (Exception e) {
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        } else {
            try {
                Method method = entity.getClass().getMethod(getGetterMethodName(entity.getClass(), property));
                // Gives the getter's declared return type, not the runtime class of the value.
                return method.getReturnType();
            } catch (Exception e) {
                throw new AuditException("Failed to retrieve value for " + property, e);
            }
        }
    }

    /**
     * @param entity
     * @return the unique key of the entity
     */
    public static Serializable createEntityUniqueKey(AbstractEntity<Serializable> entity) {
        // Canonical class name and id joined by '#': class a.b.Order with id 42 gives
        // a.b.Order#42, and a null id shows as null.
        return entity.getClass().getCanonicalName() + "#" + entity.getId();
    }
}
