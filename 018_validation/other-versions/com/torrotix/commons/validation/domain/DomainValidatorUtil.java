package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A bunch of reflect utilities useful for validating domain objects, particularly with the
 * group navigators.
 */
public class DomainValidatorUtil {

    /**
     * 
     * Checks if we have any errors for this object.
     */
    public static boolean errorsExist(DomainValidationResult rootResult,
                                Object object) {
        // The defaults are no locator and a recursive check of child results.
        return errorsExist(rootResult, object, null, true);
    }

    /**
     * 
     * Checks if we have any errors for this object.
     */
    public static boolean errorsExist(DomainValidationResult rootResult,
                                Object object,
                                boolean recursive) {
        return errorsExist(rootResult, object, null, recursive);
    }

    /**
     * Checks if we have any errors for this object.
     */
    public static boolean errorsExist(DomainValidationResult rootResult,
                                Object object,
                                String objectLocator,
                                boolean recursive) {
        // A null object or a null root result counts as having no errors.
        if (object == null || rootResult == null) {
            return false;
        }
        
        // The object's own result is checked before any elements it contains.
        DomainValidationResult result = rootResult.getValidationResultForObject(object);

        if (result != null) {
            if (result.hasErrors()) {
                return true;
            }
            if (recursive && result.childrenHaveErrors()) {
                return true;
            }
        }
        
        Iterator itr = null;
        
        if (object instanceof Collection) {
            itr = ((Collection) object).iterator();
        }
        else if (object instanceof Object[]) {
            // Only arrays of reference types are walked; the elements of an int[] have no results
            // of their own.
            itr = Arrays.asList((Object[]) object).iterator();
        }
        
        if (itr != null) {
            Object elem = null;
            
            // Elements are checked one level deep only. Collections nested inside elements are not
            // walked; "recursive" applies only to each result's childrenHaveErrors.
            while (itr.hasNext()) {
                elem = itr.next();
                
                result = rootResult.getValidationResultForObject(elem);

                if (result == null) {
                    continue;
                }
                if (result.hasErrors()) {
                    return true;
                }
                if (recursive && result.childrenHaveErrors()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 
     * Checks if we have warnings for this object.
     * 
     * @return true if warnings exist
     */
    public static boolean warningsExist(DomainValidationResult rootResult,
                                Object object) {
        return warningsExist(rootResult, object, null);
    }

    /**
     * 
     * Checks if we have warnings for this object.
     * 
     * @return true if warnings exist
     */
    public static boolean warningsExist(DomainValidationResult rootResult,
                                Object object,
                                String objectLocator) {
        // Unlike errorsExist, child results are never consulted; only the object and its direct
        // elements are checked.
        if (object == null || rootResult == null) {
            return false;
        }
        
        DomainValidationResult result = rootResult.getValidationResultForObject(object);
        
        if (result != null) {
            if (result.hasWarnings()) {
                return true;
            }
        }
        
        Iterator itr = null;
        
        if (object instanceof Collection) {
            itr = ((Collection) object).iterator();
        }
        else if (object instanceof Object[]) {
            itr = Arrays.asList((Object[]) object).iterator();
        }
        
        if (itr != null) {
            while (itr.hasNext()) {
                result = rootResult.getValidationResultForObject(itr.next());
                
                if (result == null) {
                    continue;
                }
                if (result.hasWarnings()) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Looks a field up on a class, by class.getDeclaredField and failing that, class.getField
     * @param clazz The class to get the field from
     * @param fieldName The field name to find
     * @return The field we found
     * @throws NoSuchFieldException If the field wasn't found
     */
    public static Field getField(Class clazz, String fieldName)
        throws NoSuchFieldException {
        Field field = null;
        
        try {
            // getDeclaredField finds any field declared on clazz itself but no inherited ones.
            // getField then finds public fields, including inherited ones. An inherited non-public
            // field is found by neither, and that NoSuchFieldException propagates.
            field = clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException nsm) {
        }
        
        if (field == null) {
            field = clazz.getField(fieldName);
        }
        return field;
    }

    /**
     * Gets a field value from an object, first by trying to get it via reflection, then
     * by a getter method.
     * @param object The object to get the field from
     * @param fieldName The name of the field.
     * @return The value of the field
     * @throws NoSuchFieldException If neither the field nor a getter can be used
     */
    public static Object getFieldValue(Object object,
                                   String fieldName)
        throws NoSuchFieldException {

        // try to get the value
        try {
            Field field = getField(object.getClass(), fieldName);
            if (field != null) {
                // Once a field is found, this result is final, even if it is null because both the
                // direct read and the getter failed.
                return getFieldValue(object, field); 
            }
        }
        catch (NoSuchFieldException e) {
            // do nothing
        }
        
        Object fieldValue = null;
        Method method = findFieldGetter(object, fieldName);
        
        if (method != null) {
            try {
                // Getter failures are reported as NoSuchFieldException without the original cause.
                fieldValue = method.invoke(object);
            }
            catch (Exception ex) {
                throw new NoSuchFieldException("field: " + fieldName + " not found on object: " + object);
            }
        }
        else {
            throw new NoSuchFieldException("field: " + fieldName + " not found on object: " + object);
        }

        return fieldValue;
    }

    /**
     * Gets  a field value direct via reflection, or the appropriate getter method
     * if the reflect get fails.
     * @param object The object to get the field value from
     * @param field The field to try getting from reflection
     * @return The field value, or null if the value cannot be found.
     */
    public static Object getFieldValue(Object object,
                                   Field field)  {
        Object fieldValue = null;

        try
        {
            // Reading a non-public field without setAccessible throws IllegalAccessException,
            // which leads to the getter fallback. A null result cannot be told apart from a field
            // whose value really is null.
            fieldValue = field.get(object);
        }
        catch (IllegalAccessException iae)
        {
            Method method = findFieldGetter(object, field.getName());

            if (method != null)
            {
                try
                {
                    fieldValue = method.invoke(object);
                }
                catch (Exception ex2)
                {
                    // leave the value null
                }
            }
        }

        return fieldValue;
    }

    /**
     * Gets the specified field getter from a set of validation rules.
     * @param rules The rules to check
     * @param object The object to check (to see if the method actually exists)
     * @param fieldName the name of the field we're looking for.
     * @return The method, or null if it wasn't found.
     */
    public static Method getSpecifiedFieldGetter(ValidationRules rules, Object object, String fieldName) {

        ValidationRule[] ruleArray = rules.getRuleArray();

        // The first DomainValidationRule for this field whose named public no-arg getter exists
        // wins. Rules whose getter cannot be found are skipped.
        for (ValidationRule element : ruleArray) {
            if (element instanceof DomainValidationRule) {
                DomainValidationRule domainRule = (DomainValidationRule) element;

                if (domainRule.getFieldName() != null && domainRule.getFieldName().equals(fieldName)) {
                    if (domainRule.getFieldGetter() != null) {
                        try {
                            return object.getClass().getMethod(domainRule.getFieldGetter(), (Class[]) null);
                        }
                        catch (NoSuchMethodException e) {
    
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Tries several postfixes to find and predict the name of an object getter
     * value, based on the specified fieldName
     * @return The getter for the specified field, or null.
     */
    public static Method findFieldGetter(Object object, String fieldName)  {
        // The object must be non-null and fieldName non-empty. Postfixes are tried in array order,
        // and the first match wins.
        Class clazz = object.getClass();
        Method method = null;

        // try the unmodified field name first
        // eg, "fieldName" -> "getFieldName"
        for (String postfix : GETTER_POSTFIXES) {
            try {
                method = clazz.getMethod(
                    "get" + upperFirst(fieldName) + postfix,
                    (Class[]) null);
            }
            catch (NoSuchMethodException e) {
                // do nothing
            }
            if (method != null) {
                break;
            }
        }
        
        if (method != null)
            return method;
        
        // try the postfixes removed
        // eg, "fieldNames" -> "getFieldName"
        for (String strippedPostfix : GETTER_POSTFIXES) {
            if (fieldName.endsWith(strippedPostfix)) {
                // Cutting the capitalised name at fieldName's length works because upperFirst
                // keeps the length the same. For example, 8 - 4 = 4, so "UserList" becomes "User".
                String getterName = "get" + upperFirst(fieldName).substring(
                    0,
                    fieldName.length() - strippedPostfix.length());
                
                for (String postfix : GETTER_POSTFIXES) {
                    try {
                        method = clazz.getMethod(getterName + postfix, (Class[]) null);
                    }
                    catch (NoSuchMethodException e) {
                        // do nothing here
                    }
                    if (method != null) {
                        return method;
                    }
                }
            }
        }

        return method;
    }

    /**
     * Gets an array of superClasses for the specified class
     * @param clazz The class to get the hierarchy for
     * @return The array of classes
     */
    public static Class[] getClassAncestry(Class clazz) {
        // The result excludes clazz itself and runs from the nearest superclass up to Object. For
        // Object, interfaces and primitives, the result is empty.
        List superClassList = new ArrayList();

        clazz = clazz.getSuperclass();
        while (clazz != null) {
            superClassList.add(clazz);
            clazz = clazz.getSuperclass();
        }

        Class[] superClasses = new Class[superClassList.size()];
        return (Class[]) superClassList.toArray(superClasses);
    }

    /**
     * Builds a map from an array of fields
     */
    public static Map getFieldMap(Field[] fields) {
        Map fieldMap = new HashMap();
        for (Field field : fields) {
            // When two fields share a name, the later one in the array replaces the earlier one.
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }

    private static String[] GETTER_POSTFIXES = new String[] {
        "",
        "s",
        "es",
        "Array",
        "List",
        "Map",
        "Set",
        "Collection"
    };

    private static String upperFirst(String str) {
        // An empty string makes substring(0, 1) throw StringIndexOutOfBoundsException.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

}
