package com.torrotix.jdkfactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the java.util collections a class builds, so that a subclass can hand in others.
 */
public class JavaUtilFactory {

    public <E> List<E> newArrayList() {
        return new ArrayList<E>();
    }
}
