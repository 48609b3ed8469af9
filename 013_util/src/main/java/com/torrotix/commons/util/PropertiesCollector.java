package com.torrotix.commons.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertiesCollector {
    private List<String> environmentPropsFilter = new ArrayList<>();

    public PropertiesCollector() {
    }

    /**
     *
     * @param environmentPropsFilterString : New line separated String.
     */
    public PropertiesCollector(String environmentPropsFilterString) {
        if (environmentPropsFilterString != null && environmentPropsFilterString.trim().length() > 0)
        environmentPropsFilter = Arrays.asList(environmentPropsFilterString.split("\\n"));
    }

    public Properties getEnvironmentProperties(List<String> includes) {

        Properties properties = null;

        // mapping of environment variables
        Map<String, String> envMap = System.getenv();

        // create properties from environment variables
        properties = new Properties();
        for(String key : envMap.keySet()) {
            if (includes == null || includes.size() == 0 || includes.contains(key)) {
                properties.setProperty(key, envMap.get(key));
            }
        }

        return properties;
    }

    public Properties getEnvironmentProperties() {
        return getEnvironmentProperties(null);
    }

    public String getHostname() {
        InetAddress localhost = null;
        String hostName = "UNKNOWN";

        try {
            localhost = InetAddress.getLocalHost();
        }
        catch (Exception e) {
            // don't care enough to be doing anything about
        }

        if (null != localhost) {
            hostName = localhost.getCanonicalHostName();
        }
        return hostName;
    }

    /**
     * Generates a Properties object from Jvm properties.
     *
     * @param propertyNamePrefix: (optional) The prefix to the unique jvm property names.
     * @return Non-null Properties object.
     *
     */

    static Properties getJvmProperties(String propertyNamePrefix) {
        /*
         * The following properties have fixed meanings, as well as PlatformName being defined:
         * 'java.version', 'java.class.version', 'java.class.path', 'java.home',
         * 'java.library.path', 'java.io.tmpdir', 'java.ext.dirs', 'sun.boot.class.path',
         * 'os.name', 'user.name', 'user.dir'
         */
        Properties result = System.getProperties();
        result.setProperty("extended.os.name", OsUtil.getOs().getPlatformName());
        if (null != propertyNamePrefix) {
            Properties temp = result;
            result = new Properties();
            for (Object key : temp.keySet()) {
                result.setProperty(propertyNamePrefix + key, (String) temp.get(key));
            }
        }
        return result;
    }

    /**
     * Collects the defined ip addresses on the host and formats them as properties.
     *
     * @param propNamePrefix: Optional prefix to the property names.
     * @param propNameSuffix: Optional suffix to the property names.
     * @return Properties object, the property names are "[propNamePrefix]networkInterfaceName-ipIndex[propNameSuffix]" which
     *          map to the ip addresses of the network interfaces. Sample property name might look like this: "if-eth0-1-ip".
     */
    public Properties getNetworkInterfacesAsProperties(String propNamePrefix, String propNameSuffix) {
        Properties result = new Properties();
        try {
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();

            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                String ifName = network.getName();

                Integer i = 0;
                // Sample property name if-eth0-2-ip
                for (Enumeration<InetAddress> ips = network.getInetAddresses(); ips.hasMoreElements(); i++) {
                    InetAddress ip = ips.nextElement();
                    result.setProperty(propNamePrefix + ifName + "-" + i.toString() + propNameSuffix, ip.getHostAddress());
                }
            }
        }
        catch (Exception e) {
            // don't care about failing on this one..
        }

        return result;
    }

    public Properties collect() {

        Properties properties = getEnvironmentProperties(this.environmentPropsFilter);
        properties.putAll(PropertiesCollector.getJvmProperties("sys."));

        properties.putAll(getNetworkInterfacesAsProperties("if-","-ip"));

        properties.put("Hostname", getHostname());

        return properties;
    }

    public static void main(String[] args) {
        PropertiesCollector propertiesCollector = new PropertiesCollector();
        Properties properties = propertiesCollector.collect();

        System.out.println(properties);
    }
}
