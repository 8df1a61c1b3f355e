/*
 * Persists a queued job as a class name plus JSON parameter text, stamped with an ISO creation
 * time by the no-argument constructor, which the two-argument constructor calls first. Rows are
 * looked up by row id, or listed without share jobs.
 */
package com.brivora.shoto.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.List;

import org.json.JSONObject;

@Table(name = "Job")
public class Job extends Model {

    @Column(name = "ClassName")
    public String className;

    @Column(name = "Parameters")
    public String parameters;

    @Column(name = "StartedAt")
    public String startedAt;

    @Column(name = "CreatedAt")
    public String createdAt;

    public Job() {
        this.createdAt = TimeUtil.getISODate();
    }

    public Job(String  className, JSONObject parameters) {
        this();
        this.className  = className;
        // Stores the JSON in string form; a null parameters object throws NullPointerException
        // here.
        this.parameters = parameters.toString();
    }

    public Job(List<Photo> photos) {
    }

    public static Job searchById(Long id) {
        return new Select().from(Job.class).where("Id = ?", id).executeSingle();
    }

    public static List<Job> getAllNonShareJobs(){
        // In SQL a comparison with NULL is never true, so rows with no ClassName are left out
        // along with the share jobs.
        return new Select().from(Job.class).where("ClassName != ?", "JOB_SHARE_CONTROLLER").execute();
    }
}
