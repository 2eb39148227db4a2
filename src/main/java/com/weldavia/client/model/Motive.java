/*
 * Plain record of a motive's id, name, priority and score.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Motive {
    @Keep public int id;
    @Keep public String name;
    @Keep public int priority;
    @Keep public int score;
}
