/*
 * Reply to ApiService.bootUser. It carries the plan, engagements, motives, users and schedules
 * alongside the common BaseResponse fields.
 */
package com.weldavia.client.response;

import androidx.annotation.Keep;

import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Engage;
import com.weldavia.client.model.Motive;
import com.weldavia.client.model.Plan;
import com.weldavia.client.model.Schedule;
import com.weldavia.shared.client.response.BaseResponse;

import java.util.List;

public class BootResponse extends BaseResponse {

    @Keep
    public Plan plan;
    @Keep
    public List<Engage> engages;
    @Keep
    public List<Motive> motives;
    @Keep
    public List<Contact> users;
    /**
     * Holds Schedule items under the name feelms, the same type syncFeelms lists.
     */
    @Keep
    public List<Schedule> feelms;
}
