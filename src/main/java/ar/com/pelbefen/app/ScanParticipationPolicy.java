/*
 * Decides whether this device joins a coordinated scan run as a collaborator or as its origin,
 * records that role and its Wi-Fi-only flag on the job, and gates reading on the active network.
 * network classifies the active transport, collaborationAllows compares it with the configured
 * network mode, and mayRead combines both with the device's role.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ScanParticipationPolicy {
    private ScanParticipationPolicy(){}

    /**
     * Only manual or automatic runs qualify, and an automatic run that already has an executor
     * does not. A device is a collaborator unless it is the run's origin; an empty origin or a
     * null device id also counts as collaborator.
     */
    static boolean collaborator(JSONObject run, String deviceId){
        if(run==null) return false;
        String mode=run.optString("mode");
        if(!"manual".equals(mode)&&!"automatic".equals(mode)) return false;
        if("automatic".equals(mode)&&!run.optString("executor_device_id","").isEmpty()) return false;
        String origin=origin(run);
        return origin.isEmpty()||deviceId==null||!origin.equals(deviceId);
    }

    static void persist(JSONObject job, JSONObject run, String deviceId) throws JSONException {
        boolean collaborator=collaborator(run,deviceId);
        // The Wi-Fi-only flag is sticky: once the job was marked Wi-Fi-only or collaborator it
        // stays so, even if the run now names this device as origin.
        boolean wifi=collaborator||job.optBoolean("coordinationAssistWifiOnly",false)
                || "collaborator".equals(job.optString("coordinationParticipation"));
        job.put("coordinationParticipation",!wifi
                ? (run!=null&&"automatic".equals(run.optString("mode"))
                ?"origin-automatic":"origin-manual"):"collaborator")
                .put("coordinationAssistWifiOnly",wifi);
        if(run!=null){
            job.put("coordinationOriginDeviceId",origin(run));
            // Shared reader turns on for a background-assist run without an executor and, once set
            // on the job, stays set.
            job.put("coordinationSharedReader",
                    run.optBoolean("background_assist_v1")
                            &&run.optString("executor_device_id").isEmpty()
                            ||job.optBoolean("coordinationSharedReader"));
        }
    }

    static String origin(JSONObject run){
        if(run==null) return "";
        // The manual origin field takes precedence over origin_device_id; both are trimmed, and an
        // empty result means no known origin.
        String shadow=run.optString("manual_origin_device_id","").trim();
        return shadow.isEmpty()?run.optString("origin_device_id","").trim():shadow;
    }

    static boolean requiresWifi(JSONObject job){
        if(job==null) return false;
        if(job.optBoolean("coordinationAssistWifiOnly",false)
                || "collaborator".equals(job.optString("coordinationParticipation"))) {
            return true;
        }
        // Fallback for jobs without a recorded participation: a manual or automatic coordination
        // job whose id starts with coord- or coordination- is treated as Wi-Fi-only.
        return !job.has("coordinationParticipation")
                &&("manual".equals(job.optString("coordinationMode"))
                ||"automatic".equals(job.optString("coordinationMode")))
                &&(job.optString("jobId").startsWith("coord-")
                ||job.optString("jobId").startsWith("coordination-"));
    }

    interface Writer { void write(JSONObject job) throws IOException, JSONException; }

    /**
     * The run id and mode are stamped and the participation persisted before the single write, so
     * the stored job already carries its role.
     */
    static void writeNewJob(JSONObject job,JSONObject run,String deviceId,Writer writer)
            throws IOException, JSONException {
        if(run!=null){
            job.put("coordinationRunId",run.optString("id"))
                    .put("coordinationMode",run.optString("mode"));
            persist(job,run,deviceId);
        }
        writer.write(job);
    }

    static boolean wifi(Context context){
        try{ return new ScanCloudWifiTransport(context).eligible(); }
        catch(RuntimeException ignored){ return false; }
    }

    /**
     * Wi-Fi is allowed in every mode; cellular and ethernet only when the mode is any; an unknown
     * transport is never allowed.
     */
    static boolean collaborationAllows(String mode,String transport){
        return "wifi".equals(transport)||"any".equals(mode)
                &&("cellular".equals(transport)||"ethernet".equals(transport));
    }

    /**
     * The checked_at value is irrelevant here, so an empty one is passed; any failure denies
     * collaboration.
     */
    static boolean collaborationNetworkAllowed(Context context){
        try{ return collaborationAllows(AutoScanManager.networkModeSnapshot(context),
                network(context,"").optString("transport")); }
        catch(Exception ignored){ return false; }
    }

    /**
     * The any network mode removes the Wi-Fi requirement even for a job that would otherwise
     * require it.
     */
    static boolean requiresWifi(JSONObject job,String mode){ return requiresWifi(job) && !"any".equals(mode); }
    static boolean requiresWifi(Context context,JSONObject job){
        return requiresWifi(job,AutoScanManager.networkModeSnapshot(context));
    }

    /**
     * Mutates the given body, adding the network mode and a timestamped network snapshot.
     */
    static JSONObject advertiseNetwork(Context context,JSONObject body) throws Exception {
        return body.put("mobile_network_policy_v1",true)
                .put("collaboration_network_mode",AutoScanManager.networkModeSnapshot(context))
                .put("network",network(context,ScanAssistWakePolicy.iso(System.currentTimeMillis())));
    }

    /**
     * Collaborators follow the collaboration network rule; for origins, only automatic runs need
     * the active network to match the configured mode.
     */
    static boolean mayRead(Context ctx,JSONObject run,String deviceId){
        if(collaborator(run,deviceId)) return collaborationNetworkAllowed(ctx);
        return run==null||!"automatic".equals(run.optString("mode"))
                ||AutoScanManager.activeNetworkMatchesConfiguredMode(ctx);
    }

    static JSONObject network(Context context,String checkedAt) throws Exception {
        String transport="unknown";
        try{
            ConnectivityManager manager=(ConnectivityManager)context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities=manager==null?null:
                    manager.getNetworkCapabilities(manager.getActiveNetwork());
            if(capabilities!=null){
                // Cellular is tested first, so a network reporting both cellular and Wi-Fi is
                // classed as cellular; anything unmatched or any runtime failure stays unknown.
                if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                    transport="cellular";
                }else if(ScanCloudWifiTransport.wifiOnly(capabilities)){
                    transport="wifi";
                }else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
                    transport="ethernet";
                }
            }
        }catch(RuntimeException ignored){}
        return new JSONObject().put("transport",transport).put("checked_at",checkedAt);
    }
}
