/*
 * Car rules for one city, regrouped by car level into takeType for lookups.
 */
package com.elrevex.enterprisehouse100.car.bean.rule;

import com.elrevex.enterprisehouse100.car.bean.estimate.EstimateResult;
import com.elrevex.enterprisehouse100.http.BaseBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 城市可用的车型与服务商。getCarType 把 rules 按车型等级归到 takeType：
 * 键为 require_level 的字符串（-2 线上付款出租车、-1 面付出租车、600/900/100/400/200 各车型），
 * 值的 type 记下该车型可请求的服务商。
 */
public class PriceRule extends BaseBean {

    public int city_id;
    public List<Rule> rules;

    public Map<String, EstimateResult> takeType = new HashMap<>();

    /**
     * Rebuilds takeType from scratch on each call, so it must run after rules are set and before
     * getEstimateResult. Null rules leave the map empty.
     */
    public void getCarType() {
        takeType.clear();
        if (rules == null) {
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            String key = rule.require_level + "";
            EstimateResult result = takeType.get(key);
            // The first rule of a level creates the entry with that rule's rule and source. Later
            // rules of the same level only add their source to type, flagged true for "taxi", and
            // a repeated source overwrites its flag. So didi/900 then caocao/900 give one "900"
            // entry.
            if (result == null) {
                takeType.put(key, new EstimateResult(rule.rule, rule.require_level, rule.source));
            } else {
                result.type.put(rule.source, "taxi".equals(rule.source));
            }
        }
    }

    /**
     * Returns null for a level that had no rules.
     */
    public EstimateResult getEstimateResult(String requireLevel) {
        return takeType.get(requireLevel);
    }

    /**
     * 车型等级对应的计价规则：经济型、同时呼叫和出租车按 301（快车），其余按 201（专车）
     */
    public static int getRule(String requireLevel) {
        if ("600".equals(requireLevel) || "0".equals(requireLevel)
                || "-1".equals(requireLevel) || "-2".equals(requireLevel)) {
            return 301;
        }
        return 201;
    }

    public static class Rule extends BaseBean {
        //服务商
        public String source;
        public int rule;
        public int require_level;
    }
}
