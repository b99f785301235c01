/*
 * Tree node whose subclass list starts empty and is returned live. Callers therefore add children
 * through getSubclasses rather than through a setter.
 */
package com.elnoza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A class and its subclasses, as Helper.getClassHierarchyTree builds them.
 */
public class ClassHierarchyNode {

    private String name;
    private List<ClassHierarchyNode> subclasses = new ArrayList<>();

    public ClassHierarchyNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ClassHierarchyNode> getSubclasses() {
        return subclasses;
    }
}
