package com.torrotix.commons.validation;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A validation rule factory reads in validation rules from XML and constructs
 * validation rule objects from them.<br>
 * The factories also allow the client to retrieve a ValidationRuleFactory based
 * on category.
 */
public class ValidationRuleFactory {
    
    /**
     * The element and attribute names that the configuration XML must use.
     */
    private static String RULE_COLLECTION_KEY      = "rule_collection";
    private static String VALIDATOR_CONFIGURATOR_KEY      = "validatorConfigurator";
    private static String VALIDATOR_KEY = "validator";
    private static String NAME_KEY                = "name";
    private static String CATEGORY_KEY            = "category";
    private static String PARAMETER_KEY           = "param";
    private static String VALUE_KEY               = "value";
    private static String IS_WARNING_KEY          = "isWarning";
    
    /**
     * Constructs a brand new ValidationRuleFactory object from the specified XML.
     * @param document The document to parse
     * @return A validation rule factory.
     * @throws ValidationConfigurationException The document is malformed
     */
    public static ValidationRuleFactory getValidationRuleFactory(Document document)
        throws ValidationConfigurationException {
        // The document's root element is treated as the top-level rule collection.
        return new ValidationRuleFactory(document.getDocumentElement());
    }

    /**
     * Constructs a new ValidationRuleFactory using the data from the stream.
     * @param inStream The stream to parse xml from
     * @return A validation rule factory
     * @throws ValidationConfigurationException The document is malformed
     */
    public static ValidationRuleFactory getValidationRuleFactory(InputStream inStream)
        throws ValidationConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
        Document responseDoc = null;
        // Any parse or configuration failure is wrapped, so callers only see
        // ValidationConfigurationException.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            responseDoc = db.parse(inStream);
        }
        catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }
        // Parsing failures have already thrown by this point, so responseDoc is set.
        return getValidationRuleFactory(responseDoc);
    }
    
    /**
     * Gets a validation rule factory from a validation rule set configuration file
     * @param docURL The file to get the validation rule factory from
     * @return The validation rule factory
     * @throws ValidationConfigurationException The file is malformed
     */
    public static ValidationRuleFactory getValidationRuleFactory(URL docURL)
        throws ValidationConfigurationException {        
        InputStream stream = null;
        try {
            stream = docURL.openStream();
        }
        catch (java.io.IOException ioe) {
            throw new ValidationConfigurationException("Could not open stream from URL: ", ioe);
        }
        
        ValidationRuleFactory result = null;
        try {
            result = getValidationRuleFactory(stream);
        }
        finally {
            // A close failure is ignored, so it hides neither the factory nor its error.
            try {
                stream.close();
            }
            catch (IOException e){
                // ignore
            }
        }
        return result;
    }
    
    protected String name;
    // map of validator configurators
    protected static Map validatorConfiguratorMap = new HashMap();
    // child factories
    protected Map name2ChildFactory;
    protected Map category2ChildFactory;
    protected List validationRuleList;

    /**
     * Constructor
     * @param collectionElement The node to start reading children from
     * @throws ValidationConfigurationException If there is a problem parsing the XML
     */
    protected ValidationRuleFactory(Element collectionElement)
        throws ValidationConfigurationException {
        // Steps run in a fixed order: configurators are registered, child collections are built,
        // and then this collection's validators are configured. That order lets validators here
        // use configurators declared by this element and by any child collection.
        name = collectionElement.getAttribute(NAME_KEY);
        name2ChildFactory = new HashMap();
        category2ChildFactory = new HashMap();
        validationRuleList = new ArrayList();

        List childElementList = null;
        Element childElement = null;
        String childElementName = null;
        String childElementCategory = null;
        ValidationRuleFactory factory = null;

        // get ValidationRuleConfigurators
        childElementList = DOMUtils.getChildElementList(collectionElement, VALIDATOR_CONFIGURATOR_KEY);
        for (int i = 0; i < childElementList.size(); i++) {
            childElement = (Element) childElementList.get(i);
            childElementName = childElement.getAttribute(NAME_KEY);
            if (childElementName == null) {
                throw new ValidationConfigurationException (VALIDATOR_CONFIGURATOR_KEY + " must have a name");
            }
            
            String configuratorClassName = null;
            try {
                // The element text must be a fully qualified class name with a public no-arg
                // constructor. Any failure, including a failed cast, is wrapped.
                configuratorClassName = DOMUtils.getChildText(childElement);
                ValidationRuleConfigurator configurator = 
                    (ValidationRuleConfigurator) Class.forName(configuratorClassName).newInstance();
                validatorConfiguratorMap.put(childElementName, configurator);
            } catch (Exception e) {
                throw new ValidationConfigurationException("Exception creating configurator: " + configuratorClassName, e);
            }
        }
        
        // get child factories
        childElementList = DOMUtils.getChildElementList(collectionElement, RULE_COLLECTION_KEY);
        for (int i = 0; i < childElementList.size(); i++) {
            childElement = (Element) childElementList.get(i);
            childElementName = childElement.getAttribute(NAME_KEY);
            childElementCategory = childElement.getAttribute(CATEGORY_KEY);
            // Building recurses depth-first, so the whole subtree exists before this collection's
            // own validators are read.
            factory = new ValidationRuleFactory(childElement);
            // If two children share a name or a category, the later one replaces the earlier one
            // in the map. The earlier child's rules are then left out of getValidationRules.
            name2ChildFactory.put(childElementName, factory);
            if (childElementCategory != null) {
                category2ChildFactory.put(childElementCategory, factory);
            }
        }

        ValidationRule validationRule = null;
        String validationRuleName = null;
        List validatorElementList 
            = DOMUtils.getChildElementList(collectionElement, VALIDATOR_KEY);
        for (int i = 0; i < validatorElementList.size(); i++) {
            Element validationElement 
                = (Element) validatorElementList.get(i);
            validationRuleName 
                = validationElement.getAttribute(NAME_KEY);
            
            // try to build generic validationRule
            ValidationRuleConfigurator validationRuleConfigurator = null;
            try {
                // The validator's name attribute is the rule's class name, not a display name.
                validationRule = (ValidationRule) Class.forName(validationRuleName).newInstance();
            } catch (Exception e) {
                throw new ValidationConfigurationException("Exception creating validation factory: " + e.getClass().getName() + "  " + e.getMessage(), e);
            }
            
            // try to build the ValidationRuleConfigurator
            try {
                // An optional companion class named after the rule class plus "Configurator". If
                // it is absent, that is not an error; only a stack trace is printed.
                validationRuleConfigurator = (ValidationRuleConfigurator) Class.forName(validationRuleName+"Configurator").newInstance();
            } catch (Exception e) {
                // just print stack trace at this point.
                e.printStackTrace();
            }

            // A companion configurator takes full charge of configuring the rule. In that case the
            // param elements are not applied automatically.
            if (validationRuleConfigurator != null){
                validationRuleConfigurator.configureRule(validationRule, validationElement);
            } else {
                // Each param element is passed to setParameter as a name and value pair of
                // strings.
                List paramList = DOMUtils.getChildElementList(validationElement, PARAMETER_KEY);
                for (int paramIter = 0; paramIter < paramList.size(); paramIter++) {
                    Element paramElement = (Element) paramList.get(paramIter);
                    String id = paramElement.getAttribute(NAME_KEY);
                    String paramValue = paramElement.getAttribute(VALUE_KEY);
                    validationRule.setParameter(id, paramValue);
                }
                // As in ValidationRuleConfigurator, "true" or "yes" in any case makes a warning.
                String isWarningAttr = validationElement.getAttribute(IS_WARNING_KEY);
                validationRule.setWarning("true".equalsIgnoreCase(isWarningAttr) || "yes".equalsIgnoreCase(isWarningAttr));
            }
            // These run after the base configuration. Each registered configurator receives only
            // the first child element carrying its name. HashMap iteration order is unspecified,
            // so when several configurators apply, their order is not fixed.
            Iterator itr = validatorConfiguratorMap.keySet().iterator();
            // run through each of the custom configurators looking for a tag of their name.
            while(itr.hasNext()){
                String name = (String)itr.next();
                ValidationRuleConfigurator configurator = 
                    (ValidationRuleConfigurator) validatorConfiguratorMap.get(name);
                Element configuratorElement = DOMUtils.getFirstChild(validationElement,name);
                if (configuratorElement != null){
                    configurator.configureRule(validationRule, configuratorElement);
                }
            }
            // Rules are kept in document order.
            validationRuleList.add(validationRule);
        }
    }

    /**
     * Gets a child factory by name
     * @param childRegEntryName the name (i.e. the child to find)
     * @return The child factory or null if it's not found
     */
    public ValidationRuleFactory getChildFactory(String childRegEntryName) {
        return (ValidationRuleFactory) name2ChildFactory.get(childRegEntryName);
    }

    /**
     * Gets a child factory by category
     * @param category The category to find
     * @return The child factory or "this" if the category isn't found.
     */
    public ValidationRuleFactory getChildFactoryByCategory(String category) {
        ValidationRuleFactory factory = null;

        // An unknown category falls back to this factory, so callers never get null from this
        // method.
        factory = (ValidationRuleFactory) category2ChildFactory.get(category);
        if (factory == null) {
            return this;
        }

        return factory;
    }

    /**
     * Gets a new collection of the rules, includes child rules
     * @return The rule list
     */
    public ValidationRules getValidationRules() {
        // Each call builds a new collection. Rules from all descendant collections come first, in
        // HashMap order across children, and this collection's own rules follow in document order.
        ValidationRules ruleList = new ValidationRules();

        Iterator childFactoryItr = null;
        ValidationRuleFactory childFactory = null;
        ValidationRule[] ruleArray = null;
        
        childFactoryItr = name2ChildFactory.values().iterator();
        while (childFactoryItr.hasNext()) {
            childFactory = (ValidationRuleFactory) childFactoryItr.next();
            ruleArray = childFactory.getValidationRules().getRuleArray();
            if (ruleArray != null) {
                for (ValidationRule element : ruleArray) {
                    ruleList.addRule(element);
                }
            }
            
        }
        
        ruleArray = new ValidationRule[validationRuleList.size()];
        ruleArray = (ValidationRule[]) validationRuleList.toArray(ruleArray);
        
        if (ruleArray != null) {
            for (ValidationRule element : ruleArray) {
                ruleList.addRule(element);
            }
        }

        return ruleList;
    }
    
    /** (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("ValidationRuleFactory name: ").append(name);
        return s.toString();
    }


}
