/*
 * Static reflection and lookup helpers for domain validation. The errorsExist and warningsExist
 * methods search a DomainValidationResult tree for an object, or for each element of a Collection
 * or Object array. The getField, getFieldValue and findFieldGetter methods read a field directly
 * first and fall back to a public no-argument getter. DomainValidator uses getFieldMap,
 * getSpecifiedFieldGetter and getFieldValue while walking nested objects, and the rule and
 * resolver classes use getFieldValue to read the value a rule targets.
 */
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

public class DomainValidatorUtil {
    //
    // Static Constants
    //
    private static String[] GETTER_POSTFIXES = { "", "s", "es", "Array", "List", "Map", "Set", "Collection" };
   

    //
    // Utility methods
    //
    public static boolean errorsExist(DomainValidationResult rootResult, Object object) {
        return errorsExist(rootResult, object, null, true);
    }

    public static boolean errorsExist(DomainValidationResult rootResult, Object object, boolean recursive) {
        return errorsExist(rootResult, object, null, recursive);
    }

    /**
     * The lookup goes through getValidationResultForObject, so it matches by equals anywhere in
     * the tree. If the object itself has no failing result and is a Collection or Object array,
     * each element is looked up in turn; a Map is not iterated. For example, a list of two orders,
     * where only the second order's result holds a non-warning exception, returns true.
     */
    public static boolean errorsExist(DomainValidationResult rootResult, Object object, String objectLocator, boolean recursive) {
        if (object == null || rootResult == null) {
            return false;
        }
        
        DomainValidationResult result = rootResult.getValidationResultForObject(object);
        // With recursive set, errors on any descendant result count too, because
        // childrenHaveErrors walks the whole subtree.
        if (result != null && (result.hasErrors() || (recursive && result.childrenHaveErrors()))) {
            return true;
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
                Object elem = itr.next();
                // A null element finds no result, because getValidationResultForObject returns
                // null for a null argument.
                result = rootResult.getValidationResultForObject(elem);
                if (result != null && (result.hasErrors() || (recursive && result.childrenHaveErrors()))) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public static boolean warningsExist(DomainValidationResult rootResult, Object object) {
        return warningsExist(rootResult, object, null);
    }

    /**
     * Unlike errorsExist, this has no recursive form: only the matched result's own exceptions are
     * checked, never its children.
     */
    public static boolean warningsExist(DomainValidationResult rootResult, Object object, String objectLocator) {
        if (object == null || rootResult == null) {
            return false;
        }
        
        DomainValidationResult result = rootResult.getValidationResultForObject(object);
        if (result != null && result.hasWarnings()) {
            return true;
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
                if (result != null && result.hasWarnings()) {
                    return true;
                }
            }
        }
        
        return false;        
    }

    /**
     * The declared lookup covers fields of any access, but only on this class. The public lookup
     * then adds inherited public fields, and it throws NoSuchFieldException when neither lookup
     * finds the name, so a returned field is never null.
     */
    public static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException nsfe) {
        }
        if (field == null) {
            field = clazz.getField(fieldName);
        }
        return field;
    }

    /**
     * A field takes priority over a getter. When no field exists, for example "items" on a class
     * exposing only getItemsList, the getter search finds getItemsList and returns its value.
     */
    public static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException {
        // try to find a field first
        try {
            Field field = getField(object.getClass(), fieldName);
            if (field != null) {
                return getFieldValue(object, field);
            }
        }
        catch (NoSuchFieldException nsfe) {
        }
        
        // if there was no field found, try to find a getter
        // A getter that is missing or throws is reported as NoSuchFieldException, and any cause is
        // dropped.
        Method method = findFieldGetter(object, fieldName);
        if (method != null) {
            try {
                return method.invoke(object);
            }
            catch (Exception e) {
                throw new NoSuchFieldException("field: " + fieldName + " not found on object: " + object);
            }
        }
        else {
            throw new NoSuchFieldException("field: " + fieldName + " not found on object: " + object);
        }
    }

    /**
     * Because setAccessible is not called, a non-public field throws IllegalAccessException here
     * and is read through a getter instead. A null result can mean the value is null, no getter
     * was found, or the getter failed.
     */
    public static Object getFieldValue(Object object, Field field) {
        Object fieldValue = null;
        
        try {
            fieldValue = field.get(object);
        }
        catch (IllegalAccessException iae) {
            Method method = findFieldGetter(object, field.getName());
            if (method != null) {
                try {
                    fieldValue = method.invoke(object);
                }
                catch (Exception e) {
                }
            }
        }
        
        return fieldValue;
    }

    /**
     * The first DomainValidationRule whose fieldName matches and whose named public no-argument
     * method exists wins. A matching rule whose getter name resolves to no method is skipped, and
     * the search continues.
     */
    public static Method getSpecifiedFieldGetter(ValidationRules rules, Object object, String fieldName) {
        ValidationRule[] ruleArray = rules.getRuleArray();
        for (ValidationRule element : ruleArray) {
            if (element instanceof DomainValidationRule) {
                DomainValidationRule domainRule = (DomainValidationRule) element;
                if (domainRule.getFieldName() != null && domainRule.getFieldName().equals(fieldName)) {
                    if (domainRule.getFieldGetter() != null) {
                        try {
                            return object.getClass().getMethod(domainRule.getFieldGetter(), (Class[])null);
                        }
                        catch (NoSuchMethodException nsme) {
                        }
                    }
                }
            }
        }
        
        return null;
    }

    public static Method findFieldGetter(Object object, String fieldName) {
        // see if we can find a getFieldName*[] method
        Class clazz = object.getClass();
        Method method = null;
        // The postfixes are tried in array order, and the empty one comes first, so an exact
        // getName method is preferred over plural or collection forms. Only public methods are
        // found by getMethod.
        for (String postfix : GETTER_POSTFIXES) {
            try {
                method = clazz.getMethod("get" + upperFirst(fieldName) + postfix, (Class[]) null);
            }
            catch (NoSuchMethodException nsme) {
            }
            if (method != null) {
                return method;
            }
        }

        // see if we can find a getFieldName*[] method, where fieldName ends 
        // with one of the postfixes above which is stripped before trying the
        // postfixes again (e.g. a field named variables could be read through
        // getVariable or getVariableList)
        for (String strippedPostfix : GETTER_POSTFIXES) {
            // The empty postfix matches every name, so this pass first repeats the plain attempts
            // and then strips longer endings. For example, "addressList" becomes getAddress, which
            // is then tried with each postfix.
            if (fieldName.endsWith(strippedPostfix)) {
                // upperFirst keeps the length of fieldName, so subtracting the postfix length cuts
                // exactly that postfix off the capitalised name.
                String getterName = "get" + upperFirst(fieldName).substring(0, fieldName.length() - strippedPostfix.length());

                for (String postfix : GETTER_POSTFIXES) {
                    try {
                        method = clazz.getMethod(getterName + postfix, (Class[]) null);
                    }
                    catch (NoSuchMethodException nsme) {
                    }
                    
                    if (method != null) {
                        return method;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * The result excludes clazz itself and runs from the nearest superclass up to Object. It is
     * empty for Object, interfaces and primitive types.
     */
    public static Class[] getClassAncestry(Class clazz) {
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
     * Entries are keyed by simple name, so a later field in the array replaces an earlier field
     * with the same name. DomainValidator relies on this to let declared fields replace public
     * ones.
     */
    public static Map getFieldMap(Field[] fields) {
        Map fieldMap = new HashMap();
        for (Field field : fields) {
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }
    
    
    //
    // Private Methods
    //
    private static String upperFirst(String str) {
        // For example, "name" becomes "Name". An empty string makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
