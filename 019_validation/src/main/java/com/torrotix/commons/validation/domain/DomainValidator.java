package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRuleFactory;
import com.torrotix.commons.validation.ValidationRules;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * DomainValidator.java
 * 
 * Validator implementation for arbitrary domain objects
 * 
 */
public class DomainValidator {
    //
    // Private Static Attributes
    //
    private static Category log = Category.getInstance(DomainValidator.class.getName());


    //
    // Public Methods
    //
    public static DomainValidator getValidator(Class clazz) throws ValidationConfigurationException {
        // With no category, only the top-level rules of each class's rule file are used.
        return getValidator(clazz, null);
    }
    
    public static DomainValidator getValidator(Class clazz, String category) throws ValidationConfigurationException {
        // Rules are loaded once, when the validator is created. The category also selects the rule
        // sets for nested objects during validation.
        ValidationRules validationRules = getValidationRulesForClass(clazz, category);
        DomainValidator validator = new DomainValidator(clazz, validationRules);
        validator.setCategory(category);
        return validator;
    }
    
    /**
     * Method getValidationRulesForClass
     *
     * @param clazz
     * @param category
     * @return the ValidationRules found for the specified class, including those found for its ancestors
     * @throws ValidationConfigurationException
     *
     */
    protected static ValidationRules getValidationRulesForClass(Class clazz, String category) throws ValidationConfigurationException {
        // The chain ends at the top of the superclass chain or at a class loaded by the bootstrap
        // loader, such as java.lang.Object. Such a class has no loader from which to read a rule
        // file.
        if (clazz == null || clazz.getClassLoader() == null) {
            return null;
        }
        ValidationRules validationRules = null;
        // The resource name keeps the dots of the class name. For example, com.x.Foo is read from
        // a root resource literally named com.x.FooValidator.xml.
        InputStream xmlStream = clazz.getClassLoader().getResourceAsStream(clazz.getName() + "Validator.xml");
        if (xmlStream != null) {
            ValidationRuleFactory ruleFactory = ValidationRuleFactory.getValidationRuleFactory(xmlStream);
            // An unknown category falls back to the file's top-level rules rather than yielding
            // none.
            if (category != null) {
                ValidationRuleFactory childFactory = ruleFactory.getChildFactory(category);
                if (childFactory != null) {
                    ruleFactory = childFactory;
                }
            }
            validationRules = ruleFactory.getValidationRules();
        }
        // A class with a loader but no rule file still gets an empty rule set. The method
        // therefore returns non-null for every such class, and ancestor rules still apply.
        if (validationRules == null) {
            validationRules = new ValidationRules();
        }
        // Ancestor rules are added after the class's own rules. The recursion passes null once it
        // reaches a bootstrap class or the top of the chain.
        validationRules.addValidationRules(getValidationRulesForClass(clazz.getSuperclass(), category));
        return validationRules;
    }

    //
    // Protected Attributes
    //
    /**
     * The Class associated with this validator object
     */
    protected Class domainClass;
    
    /**
     * The ValidationRules for this domain object
     */
    protected ValidationRules validationRules;
    
    protected String category;
    
    
    //
    // Constructors
    //
    /**
     * Creates an instance of DomainValidator.java.
     */
    public DomainValidator(Class domainClass, ValidationRules validationRules) {
        this.domainClass = domainClass;
        this.validationRules = validationRules;
    }

    /**
     * Returns the category of this DomainValidator object.
     * 
     * @return the category of this DomainValidator object.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Sets the category of this DomainValidator object.
     * 
     * @param category the category of this DomainValidator object.
     */
    public void setCategory(String category) {
        this.category = category;
    }






    /**
     * Method validate
     * 
     * Validates the properties of the passed object and all nested objects.
     *
     * @param object the Object to validate
     * @throws DomainValidationException
     *
     */
    public DomainValidationResult validate(Object object) throws DomainValidationException {
        return validate(object, true);
    }
    
    /**
     * Method validate
     * 
     * Validates the properties of the passed object and optionally all nested 
     * objects.
     * 
     * @param object the Object to validate
     * @param recursive indicates whether to validate nested objects
     * @return the DomainValidationResult for this validation
     */
    public DomainValidationResult validate(Object object, boolean recursive) {
        // Each call starts a new result tree and a new processed map, so cycle tracking does not
        // carry over between calls.
        return validate(new DomainValidationResult(object), new HashMap(), validationRules, object, null, recursive);
    }


    /**
     * Method validate
     * 
     * Validates the properties of the passed object and optionally all nested 
     * objects.
     * 
     * @param object the Object to validate
     * @param configuratorName the name of the configurator to activate for 
     *      the validation
     * @param recursive indicates whether to validate nested objects
     * @return the DomainValidationResult for this validation
     */
    public DomainValidationResult validate(Object object, String configuratorName, boolean recursive) {
        log.debug("*****");
        log.debug("VALIDATING " + object);
        log.debug("*****");
        return validate(new DomainValidationResult(object), new HashMap(), validationRules, object, configuratorName, recursive);
    }


    /**
     * Method validate
     * 
     * A recursive validation method. Validates the properties of the passed 
     * object and optionally all nested objects.
     * 
     * @param result the ValidationResult in which to collect the validation 
     *      exceptions
     * @param processedMap the Map in which to keep track of which already-
     *      processed objects
     * @param validationRules the ValidationRules to use for this object/field; 
     *      if this parameter is <code>null</code>, then no validation is 
     *      performed
     * @param object the Object to validate
     * @param configuratorName the name of the configurator to activate for the
     *      validation
     * @param recursive indicates whether to validate nested objects
     * @return the passed DomainValidationResult
     */
    protected DomainValidationResult validate(DomainValidationResult result, Map processedMap, ValidationRules validationRules, Object object, String configuratorName, boolean recursive) {
        // avoid infinite recursion
        if (processedMap.get(object) != null) {
            // The check uses HashMap equality, so an object equal to one already visited is
            // skipped too. The child result the caller attached for it stays empty.
            return result;
        }
        
        if (validationRules != null) {
            try {
                // All failed rules arrive in one exception, and each one is recorded separately on
                // this result.
                validationRules.validate(object, configuratorName);
            }
            catch (ValidationException ve) {
                ValidationException[] exceptions = ve.getValidationExceptionArray();
                for (ValidationException exception : exceptions) {
                    result.addValidationException(exception);
                }
            }
        }
        
        // put this object on the map so we don't go around in circles
        processedMap.put(object, object);
        
        // only do nested checks for objects and not null objects
        if (object != null && recursive) {
            // get all of this object's fields

            Class clazz = object.getClass();
            // Public fields, including inherited ones, are merged with every field declared on
            // this class. A declared field replaces a public field of the same name, and
            // non-public fields of superclasses are never visited.
            Map fieldMap = DomainValidatorUtil.getFieldMap(clazz.getFields());
            fieldMap.putAll(DomainValidatorUtil.getFieldMap(clazz.getDeclaredFields()));
            Field[] fields = (Field[]) fieldMap.values().toArray(new Field[0]);
            
            ValidationRules fieldValidationRules = null;
            // for each field that is not a java.* class or that is a Collection or Map...
            for (Field field : fields) {
                Class fieldClass = field.getType();
                // Types whose name starts with java, including javax, are skipped unless they are
                // Collections or Maps. Primitive names such as int pass this check.
                if ((!fieldClass.getName().startsWith("java")) ||
                        Collection.class.isAssignableFrom(fieldClass) || Map.class.isAssignableFrom(fieldClass)) {
                    try {
                        Object fieldValue = null;
                        
                        Method getter = null;
                        if (validationRules != null) {
                            // A getter named for this field in a DomainValidationRule is used in
                            // place of reading the field directly.
                            getter = DomainValidatorUtil.getSpecifiedFieldGetter(validationRules, object, field.getName());
                        }
                        if (getter != null) {
                            try {
                                fieldValue = getter.invoke(object, (Object[]) null);
                            }
                            catch (Exception e) {
                                // Failure to invoke a configured getter is not caught below, so it
                                // ends the whole validation.
                                throw new ValidationRuntimeException("Unable to invoke getter: " + getter + " on object: " + object, e);
                            }
                        }
                        else {
                            // An inaccessible field falls back to a matching getter. It yields
                            // null if that also fails, and the field is then skipped.
                            fieldValue = DomainValidatorUtil.getFieldValue(object, field);
                        }
                        
                        // field is a Collection, Map or object array type
                        if (Collection.class.isAssignableFrom(fieldClass) || Map.class.isAssignableFrom(fieldClass)
                                || Object[].class.isAssignableFrom(fieldClass)) {
                            if (fieldValue != null) {
                                Iterator itr = null;
                                if (Map.class.isAssignableFrom(fieldValue.getClass())) {
                                    itr = ((Map)fieldValue).values().iterator();
                                }
                                else if (fieldValue.getClass().isArray()) {
                                    itr = Arrays.asList((Object[]) fieldValue).iterator();
                                }
                                else {
                                    itr = ((Collection) fieldValue).iterator();
                                }
                                while (itr.hasNext()) {
                                    Object entry = itr.next();
                                    if (entry != null) {
                                        // Rules are looked up by the entry's runtime class and
                                        // this validator's category, not by the field's declared
                                        // type.
                                        fieldValidationRules = getValidationRulesForClass(entry.getClass(), getCategory());
                                        // This is non-null for any class with a class loader, so
                                        // only bootstrap classes such as String are skipped.
                                        if (fieldValidationRules != null) {
                                            DomainValidationResult childResult = new DomainValidationResult(entry);
                                            // The child is attached before it is validated. An
                                            // entry equal to one already attached is merged into
                                            // the existing result.
                                            result.addChildValidationResult(childResult);
                                            log.debug("parent: " + result.getObject() + " -> child: " + childResult.getObject());
                                            // Nested objects are always validated recursively,
                                            // whatever recursive was for the top object.
                                            validate(childResult, processedMap, fieldValidationRules, entry, configuratorName, true);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (fieldValue != null) {
                                fieldValidationRules = getValidationRulesForClass(fieldValue.getClass(), getCategory());
                                if (fieldValidationRules != null) {
                                    DomainValidationResult childResult = new DomainValidationResult(fieldValue);
                                    result.addChildValidationResult(childResult);
                                    log.debug("parent: " + result.getObject() + " -> child: " + childResult.getObject());
                                    validate(childResult, processedMap, fieldValidationRules, fieldValue, configuratorName, true);
                                }
                            }
                        }
                    }
                    catch (ValidationConfigurationException vce) {
                        // If rules cannot be loaded for one field, the error is printed and that
                        // field is skipped. The remaining fields are still validated.
                        vce.printStackTrace();
                    }
                }
            }
            return result;
        }
        else {
            return result;
        }
    }
}
