/*
 * Builds a tree of rule collections from an XML document and hands out the rules it holds. Each
 * collection element becomes one factory. Its constructor first registers named configurator
 * classes, then recurses into nested rule_collection elements, then instantiates and configures
 * its own validator elements by class name. getValidationRules flattens a factory and all its
 * descendants into one ValidationRules. Registered configurators sit in a static map shared by
 * every factory, so they stay in force for later documents too.
 */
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

public class ValidationRuleFactory {

    private static String RULE_COLLECTION_KEY = "rule_collection";

    private static String VALIDATOR_CONFIGURATOR_KEY = "validatorConfigurator";

    private static String VALIDATOR_KEY = "validator";

    private static String NAME_KEY = "name";

    private static String CATEGORY_KEY = "category";

    private static String PARAMETER_KEY = "param";

    private static String VALUE_KEY = "value";

    public static ValidationRuleFactory getValidationRuleFactory(Document document)
        throws ValidationConfigurationException {
        // The document's root element is treated as the top collection.
        return new ValidationRuleFactory(document.getDocumentElement());
    }

    public static ValidationRuleFactory getValidationRuleFactory(InputStream inStream)
        throws ValidationConfigurationException {
        // Parser creation and parse errors are wrapped in ValidationConfigurationException, while
        // errors from building the factory pass through unwrapped.
        DocumentBuilderFactory dbf =
                DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();

        Document responseDoc = null;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            responseDoc = db.parse(inStream);
        }
        catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }

        return getValidationRuleFactory(responseDoc);
    }

    public static ValidationRuleFactory getValidationRuleFactory(URL docURL)
        throws ValidationConfigurationException {
        // The stream opened here is closed in the finally block below, whether or not the rules
        // load.
        InputStream stream = null;
        try {
            stream = docURL.openStream();
        }
        catch (IOException ioe) {
            throw new ValidationConfigurationException("Could not open stream from URL: ", ioe);
        }

        ValidationRuleFactory result = null;
        try {
            result = ValidationRuleFactory.getValidationRuleFactory(stream);
        }
        finally {
            try {
                // A failure on close is ignored, so it hides neither the rules nor their error.
                stream.close();
            }
            catch (IOException ioe) {
            }
        }

        return result;
    }

    /**
     * Nested collections by their name attribute. With a repeated name only the last collection is
     * kept, so earlier ones also drop out of getValidationRules.
     */
    protected Map name2ChildFactory;

    /**
     * Nested collections by category; with a repeated category the last one wins.
     */
    protected Map category2ChildFactory;

    protected List validationRuleList;

    protected String name = null;

    /**
     * Maps a configurator name to its instance. Every factory's constructor fills it and nothing
     * clears it, so entries apply to every validator built afterwards, in any document.
     */
    protected static Map validatorConfiguratorMap = new HashMap(); 

    protected ValidationRuleFactory(Element collectionElement) throws ValidationConfigurationException {
        this.name = collectionElement.getAttribute(NAME_KEY);
        this.name2ChildFactory = new HashMap();
        this.category2ChildFactory = new HashMap();
        this.validationRuleList = new ArrayList();

        List childElementList = null;
        Element childElement = null;
        String childElementName = null;
        String childElementCategory = null;
        ValidationRuleFactory factory = null;
        int i;
        
        // Configurators are registered before nested collections and validators are built, so the
        // validator loop below can use them. Because nested collections are built next,
        // configurators they declare also reach this collection's own validators.
        childElementList = DOMUtils.getChildElementList(collectionElement, VALIDATOR_CONFIGURATOR_KEY);
        for (i = 0; i < childElementList.size(); i++) {
            childElement = (Element) childElementList.get(i);
            childElementName = childElement.getAttribute(NAME_KEY);
            if (childElementName==null) {
                throw new ValidationConfigurationException(VALIDATOR_CONFIGURATOR_KEY+" must have a name");
            }
            String configuratorClassName = null;
            try {
                // The element text must name a class that extends ValidationRuleConfigurator and
                // has a public no-argument constructor. A later declaration with the same name
                // replaces the earlier one.
                configuratorClassName = DOMUtils.getChildText(childElement);
                ValidationRuleConfigurator configurator =
                    (ValidationRuleConfigurator) Class.forName(configuratorClassName).newInstance();
                validatorConfiguratorMap.put(childElementName, configurator);
            }
            catch (Exception e) {
                throw new ValidationConfigurationException("Exception creating configurator: "+configuratorClassName , e);
            }
        }
        
        childElementList = DOMUtils.getChildElementList(collectionElement, RULE_COLLECTION_KEY);
        for (i = 0; i < childElementList.size(); i++) {
            childElement = (Element) childElementList.get(i);
            childElementName = childElement.getAttribute(NAME_KEY);
            childElementCategory = childElement.getAttribute(CATEGORY_KEY);
            // The child factory parses its whole subtree, including its own configurators, before
            // this factory moves on to its own validators.
            factory = new ValidationRuleFactory(childElement);
            this.name2ChildFactory.put(childElementName, factory);

            if (childElementCategory != null) {
                this.category2ChildFactory.put(childElementCategory, factory);
            }
        }

        ValidationRule validationRule = null;
        String validationRuleName = null;

        List validatorElementList = DOMUtils.getChildElementList(collectionElement, VALIDATOR_KEY);
        for (i = 0; i < validatorElementList.size(); i++) {
            Element validationElement = (Element) validatorElementList.get(i);
            // The name attribute holds the rule's class name. If a class with that name plus the
            // suffix Configurator loads, it configures the rule instead of the base configurator.
            validationRuleName = validationElement.getAttribute(NAME_KEY);

            ValidationRuleConfigurator validationRuleConfigurator = null;
            try {
                validationRule = (ValidationRule) Class.forName(validationRuleName).newInstance();
            }
            catch (Exception e) {
                throw new ValidationConfigurationException("Exception creating validation factory: " +
                                                           e.getClass().getName() + "  " +e.getMessage(), e);
            }
            
            try {
                validationRuleConfigurator = (ValidationRuleConfigurator) Class.forName(validationRuleName+"Configurator").newInstance();
            }
            catch (Exception e) {
                // A missing or failing companion configurator is not an error: its trace is
                // printed and the default configurator is used.
                e.printStackTrace();
            }
            
            if (validationRuleConfigurator != null) {
                validationRuleConfigurator.configureRule(validationRule, validationElement);
            }
            else {
                // default configuration, parameters and isWarning within validatorElement tag
                new ValidationRuleConfigurator().configureRule(validationRule, validationElement);
            }

            // see if this validator has any configurators for it
            Iterator itr = validatorConfiguratorMap.keySet().iterator();
            // Each registered configurator whose name matches a child element of this validator
            // configures the rule again from that element. HashMap order decides which runs first
            // when several match.
            while (itr.hasNext()) {
                String name = (String) itr.next();
                ValidationRuleConfigurator configurator = (ValidationRuleConfigurator)validatorConfiguratorMap.get(name);
                Element configuratorElement = DOMUtils.getFirstChild(validationElement, name);
                if (configuratorElement != null) {
                    configurator.configureRule(validationRule, configuratorElement);
                }
            }

            // Rules keep document order within one collection.
            this.validationRuleList.add(validationRule);
        }
    }

    public ValidationRuleFactory getChildFactory(String childRegEntryName) {
        return (ValidationRuleFactory) this.name2ChildFactory.get(childRegEntryName);
    }

    /**
     * Returns this factory itself when no nested collection has the category, so the result is
     * never null.
     */
    public ValidationRuleFactory getChildFactoryByCategory(String category) {
        ValidationRuleFactory factory = null;

        factory = (ValidationRuleFactory) this.category2ChildFactory.get(category);

        if (factory == null) {
            factory = this;
        }

        return factory;
    }

    /**
     * Rules of nested collections come first, each flattened recursively, in HashMap order rather
     * than document order. This collection's own rules follow in document order. Each call builds
     * a fresh ValidationRules, but the rule instances are shared, so state set on a rule is seen
     * by every result.
     */
    public ValidationRules getValidationRules() {
        ValidationRules ruleList = new ValidationRules();

        Iterator childFactoryItr = null;
        ValidationRuleFactory childFactory = null;
        ValidationRule[] ruleArray = null;

        childFactoryItr = this.name2ChildFactory.values().iterator();
        while (childFactoryItr.hasNext()) {
            childFactory = (ValidationRuleFactory) childFactoryItr.next();
            ruleArray = childFactory.getValidationRules().getRuleArray();
            if (ruleArray != null) {
                for (ValidationRule element : ruleArray) {
                    ruleList.addRule(element);
                }
            }
        }

        ruleArray = new ValidationRule[this.validationRuleList.size()];
        ruleArray = (ValidationRule[]) this.validationRuleList.toArray(ruleArray);
        if (ruleArray != null) {
            for (ValidationRule element : ruleArray) {
                ruleList.addRule(element);
            }
        }

        return ruleList;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        s.append("ValidationRuleFactory name: ").append(name);

        return s.toString();
    }
}
