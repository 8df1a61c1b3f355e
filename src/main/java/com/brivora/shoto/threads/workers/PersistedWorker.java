/*
 * Rebuilds a worker from a stored Job row by reflection and puts it on the download queue. The
 * job's class name must name a PersistedWorker subclass with a public (Long, JSONObject)
 * constructor, and that subclass's validations method decides whether the parsed parameters are
 * accepted.
 */
package com.brivora.shoto.threads.workers;

import com.brivora.shoto.lib.exceptions.DefaultException;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.models.Job;
import com.brivora.shoto.threads.queues.DownloadQueue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.json.JSONObject;

public abstract class PersistedWorker extends Worker {

    Long jobId;

    JSONObject parameters;

    /**
     * An unknown class, a missing constructor, a failed cast or validations returning false all
     * end as an exception that is reported, and the job is not enqueued.
     */
    public static void deserializeAndEnqueue(Job job) {
        try {
            Class<?> classDef = Class.forName(job.className);
            JSONObject jParameters = JsonUtil.safeJsonObject(job.parameters);
            Constructor<?> classConstructor = classDef.getConstructor(new Class[]{Long.class, JSONObject.class});
            PersistedWorker worker = (PersistedWorker) classConstructor.newInstance(job.getId(), jParameters);
            Method validationMethod = classDef.getMethod("validations", JSONObject.class);
            Boolean isValid = (Boolean) validationMethod.invoke(worker, jParameters);

            if (!isValid) {
                throw new DefaultException("Invalid data " + job.className + " | " + jParameters.toString());
            } else {
                // The worker is enqueued under its job id.
                DownloadQueue.getInstance().enqueueTask(job.getId(), worker);
            }
        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public PersistedWorker(Long jobId, JSONObject parameters) {
        this.parameters = parameters;
        this.jobId = jobId;
    }

    /**
     * Called reflectively with the same parameters the constructor received; returning false keeps
     * the job off the queue.
     */
    public abstract Boolean validations(JSONObject parameters);

}
