/*
 * Plain record of a category's id, name, icon string and priority.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Category {
    @Keep public int id;
    @Keep public String name;
    @Keep public String icon;
    @Keep public int priority;
}
