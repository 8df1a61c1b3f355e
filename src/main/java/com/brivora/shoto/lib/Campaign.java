/*
 * Parses a JSON array of link objects into an in-memory map keyed by each object's id, held in a
 * lazily created singleton. Lookups scan the map for the entry whose campaign_name equals a TYPE's
 * string. The id, date and title accessors then read fields from that entry's nested campaign
 * object; those without a TYPE argument use the guest type.
 */
package com.brivora.shoto.lib;

import com.brivora.shoto.lib.analytics.AnalyticsLib;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.TimeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class Campaign {
    static Campaign instance;
    /**
     * Keyed by each parsed object's id, so objects sharing an id overwrite each other and the last
     * one wins.
     */
    HashMap<String, Map<String, Object>> links = new HashMap<String, Map<String, Object>>();

    public static Campaign getInstance() {
        if (instance == null) {
            instance = new Campaign();
        }
        return instance;

    }

    /**
     *
     * 从json字符串创建活动模型
     * 不返回任何东西，但添加到内部名单
     *
     * @param jsonString， Json来源
     */
    public void createCampaign(final String jsonString) {
        try {
            JSONArray collection = JsonUtil.safeJsonArray(jsonString);
            // Cleared before refilling, so each call replaces the earlier set. If parsing fails
            // partway, only the entries before the failure remain, and the error goes to
            // ExceptionHandler instead of being rethrown.
            links.clear();


            for (int i = 0; i < collection.length(); i++) {

                Map<String, Object> parsedJson = JsonUtil
                        .convertJson(collection.getJSONObject(i));

                links
                        .put((String) parsedJson.get(Keys.ID), parsedJson);

                String campaignName = (String) parsedJson
                        .get(Keys.CAMPAIGN_NAME);

                String campaignCode = (String) parsedJson
                        .get(Keys.CAMPAIGN_CODE);
                if (campaignName != null) {
                    // Every named campaign is appended to the analytics property, once per parsed
                    // entry.
                    AnalyticsLib.appendProperty("marketing:campaigns", campaignName);
                }
            }

        } catch (Exception e) {
            ExceptionHandler.sendException(e);
        }
    }

    public String getCode(TYPE type) {
        Map<String, Object> ct = getByType(type);
        return (String) ct.get(Keys.CAMPAIGN_CODE);
    }

    /**
     * 得到一个类型的对象
     *
     */
    public Map<String, Object> getByType(TYPE LinkType) {

        // Linear scan that returns the first entry whose name matches. If several entries share a
        // name, which one is returned depends on HashMap iteration order. Returns null when
        // nothing matches.
        Iterator it = links.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            Map<String, Object> pair = (Map<String, Object>) pairs
                    .getValue();
            String linkName = (String) pair.get(Keys.CAMPAIGN_NAME);
            if ((linkName != null)
                    && linkName.equals(LinkType
                    .value()))
                return pair;
        }
        return null;

    }

    /**
     * 检查该类型的活动是否存在
     *
     */
    public Boolean campaignExists(TYPE type) {
        return getByType(type) != null;
    }

    /**
     * 返回该类型的活动对象
     *
     */
    public Map<String, Object> getCampaign(TYPE type) {
        HashMap<String, Object> campaign = new HashMap<String, Object>();

        // Returns the nested campaign map when present and a fresh empty map otherwise, so the
        // field reads below return null for missing data.
        return getByType(type).containsKey(Keys.CAMPAIGN) ? (HashMap<String, Object>) getByType(
                type).get(Keys.CAMPAIGN) : campaign;
    }

    /**
     * 返回协议的开始日期
     * 如果没有，返回时间戳0的日期
     *
     */
    public String getStartDate() {
        String ret = (String) getCampaign(TYPE.guest).get(
                Keys.STARTED_AT);
        // With no start date, this returns the ISO date of epoch timestamp 0.
        return (ret != null) ? ret : TimeUtil.getISODate(0L);
    }

    /**
     * 返回结束日期的协议
     * 如果没有，今天是结束日期
     */
    public String getEndDate() {
        String ret = (String) getCampaign(TYPE.guest).get(
                Keys.ENDED_AT);
        // With no end date, this returns the current date from TimeUtil.getISODate().
        return (ret != null) ? ret : TimeUtil.getISODate();
    }

    /**
     * 返回协议的标题
     *
     * @return 活动的标题
     */
    public String getTitle() {

        return (String) getCampaign(TYPE.guest).get(Keys.TITLE);

    }

    /**
     * 返回活动的id
     */
    public String getId() {
        return getId(TYPE.guest);

    }

    public String getId(TYPE type) {

        return (String) getCampaign(type).get(Keys.ID);
    }

    /**
     * Each constant carries the campaign_name string that getByType matches against.
     */
    public enum TYPE {
        guest("wedding_guest"),
        host("wedding_host"),
        albumInvite("invite_album");

        private String val;


        private TYPE(final String val) {
            this.val = val;
        }

        public String value() {
            return val;
        }

    }

    /**
     * JSON field names read from each link object and from its nested campaign object.
     */
    static class Keys {
        static final String ID = "id";
        static final String TITLE = "title";
        static final String STARTED_AT = "started_at";
        static final String ENDED_AT = "ended_at";
        static final String CAMPAIGN = "campaign";
        static final String CAMPAIGN_CODE = "campaign_code";
        static final String CAMPAIGN_NAME = "campaign_name";
    }

}
