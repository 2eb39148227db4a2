/*
 * Read-only record of a network's numeric id and name; Personalization extends it.
 */
package com.weldavia.client.model;

import androidx.annotation.Keep;

public class Network {
    @Keep protected long id;
    @Keep protected String name;

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
