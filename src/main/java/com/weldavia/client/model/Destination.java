/*
 * Plain record pairing a numeric destination id with a name.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Destination {
    @Keep public long id;
    @Keep public String name;
}
