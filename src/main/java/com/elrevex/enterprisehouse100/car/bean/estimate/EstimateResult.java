/*
 * Collects the fare estimates returned for six ride providers (didi, shenzhou, caocao, yidao,
 * shouqi, dida) and derives from them the coupon to offer and the cheapest and fastest provider.
 * The type map is the shared state: setEstimateType fills it with one flag per provider, and
 * getServerType, getWelfare, updateRanking, getServerTypeIndex and getServerIndexParam all read
 * those flags. Provider codes -2 and 0 to 4 link the map keys to the indexes stored in fast and
 * welf. A second instance can pull a fresh result into this one through copyData. setEstimateType
 * should run before the other lookups, because until then providers that were never requested have
 * no flag.
 */
package com.elrevex.enterprisehouse100.car.bean.estimate;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ClassName:   EstimateResult -> 聚合预估结果
 */
public class EstimateResult extends BaseBean {
    /**
     * Keyed by provider name; true means that provider has a usable estimate stored in its field.
     * A key that is present but false still counts as requested in setEstimateType, which checks
     * only containsKey.
     */
    public Map<String, Boolean> type = new HashMap<>();

    /**
     * Set only by the constructors and shown in toString; nothing in this class reads it.
     */
    public int rule = 0;

    /**
     * When 0, updateRanking clears fast and welf to -1 instead of ranking the providers.
     */
    public int require_level = 0;

    /**
     * Set to true by copyData; toString is the only other use here.
     */
    public boolean hasGetData;

    /**
     * Per-provider estimates; each is either null or an estimate whose price was above 0 when
     * setEstimateType accepted it.
     */
    public Estimate didi;
    public Estimate shenzhou;
    public Estimate caocao;
    public Estimate yidao;
    public Estimate shouqi;
    public Estimate dida;
    /**
     * 记录 最快用车
     */
    public int fast = -1;
    /**
     * 记录 车费最低
     */
    public int welf = -1;

    public EstimateResult() {

    }

    public EstimateResult(int rule, int require_level) {
        this.require_level = require_level;
        this.rule = rule;
    }

    /**
     * Registers the single provider name as requested: "taxi" gets true and any other name gets
     * false. Either way the key counts for setEstimateType, which looks only at whether the key
     * exists. For example, type_one "didi" stores didi=false, and didi is still accepted later if
     * its price is above 0.
     */
    public EstimateResult(int rule, int require_level, String type_one) {
       this.require_level = require_level;
       this.rule = rule;
       if ("taxi".equals(type_one)) {
           type.put(type_one, true);
       } else {
           type.put(type_one, false);
       }
    }

    /**
     * dida, fast and welf are not included in this string.
     */
    @Override
    public String toString() {
        return "EstimateResult{" +
                "type=" + type +
                ", rule=" + rule +
                ", require_level=" + require_level +
                ", hasGetData=" + hasGetData +
                ", didi=" + didi +
                ", shenzhou=" + shenzhou +
                ", caocao=" + caocao +
                ", yidao=" + yidao +
                ", shouqi=" + shouqi +
                '}';
    }

    /**
     * 以下结果是估价result
     */
    public static void copyData(EstimateResult old, EstimateResult now) {
        // Copies references, not deep copies, so old and now share the same type map and Estimate
        // objects afterwards. rule, require_level, fast and welf on old are left as they were.
        old.type = now.type;

        old.didi = now.didi;
        old.shenzhou = now.shenzhou;
        old.caocao = now.caocao;
        old.yidao = now.yidao;
        old.dida = now.dida;
        old.shouqi = now.shouqi;
        old.hasGetData = true;
    }

    /**
     * Filters the given result against the providers this object requested. A provider is kept
     * only if its key exists in type and its estimate_price.price is above 0. Every other provider
     * is set to null and flagged false, so after this call all six keys exist. For example, didi
     * requested with price 0 ends as didi=null and type didi=false.
     */
    public void setEstimateType(EstimateResult result) {
        //结果没有的类型将其置空
        if (type.containsKey("didi") && result.didi != null && result.didi.estimate_price != null && result.didi.estimate_price.price > 0) {
            didi = result.didi;
            type.put("didi", true);
        } else {
            didi = null;
            type.put("didi", false);
        }
        if (type.containsKey("shenzhou") && result.shenzhou != null && result.shenzhou.estimate_price != null && result.shenzhou.estimate_price.price > 0) {
            shenzhou = result.shenzhou;
            type.put("shenzhou", true);
        } else {
            shenzhou = null;
            type.put("shenzhou", false);
        }

        if (type.containsKey("caocao") && result.caocao != null && result.caocao.estimate_price != null && result.caocao.estimate_price.price > 0) {
            caocao = result.caocao;
            type.put("caocao", true);
        } else {
            caocao = null;
            type.put("caocao", false);
        }

        if (type.containsKey("yidao") && result.yidao != null && result.yidao.estimate_price != null && result.yidao.estimate_price.price > 0) {
            yidao = result.yidao;
            type.put("yidao", true);
        } else {
            yidao = null;
            type.put("yidao", false);
        }

        if (type.containsKey("dida") && result.dida != null && result.dida.estimate_price != null && result.dida.estimate_price.price > 0) {
            dida = result.dida;
            type.put("dida", true);
        } else {
            dida = null;
            type.put("dida", false);
        }

        if (type.containsKey("shouqi") && result.shouqi != null && result.shouqi.estimate_price != null && result.shouqi.estimate_price.price > 0) {
            shouqi = result.shouqi;
            type.put("shouqi", true);
        } else {
            shouqi = null;
            type.put("shouqi", false);
        }
    }

    /**
     * Builds a fresh map that holds only the providers flagged true, keyed by provider code. An
     * empty type map gives an empty result.
     */
    public Map<Integer, Estimate> getServerType() {
        Map<Integer, Estimate> serverType = new HashMap<>();

        // -2 dida  0 didi  1 caocao  2 yidao  3 shenzhou  4 shouqi
        if (type.containsKey("didi") && type.get("didi")) {
            serverType.put(0, didi);
        }

        if (type.containsKey("caocao") && type.get("caocao")) {
            serverType.put(1, caocao);
        }

        if (type.containsKey("yidao") && type.get("yidao")) {
            serverType.put(2, yidao);
        }

        if (type.containsKey("shenzhou") && type.get("shenzhou")) {
            serverType.put(3, shenzhou);
        }

        if (type.containsKey("shouqi") && type.get("shouqi")) {
            serverType.put(4, shouqi);
        }

        if (type.containsKey("dida") && type.get("dida")) {
            serverType.put(-2, dida);
        }

        return serverType;
    }


    /**
     * 优惠券的结果
     */
    public WelfareBean getWelfare(ArrayList<WelfareBean> welfs, String car_type, String cc_category, boolean isChange) {
        // A provider contributes its fare only when it is flagged true and not null. The fare is
        // real_price when favourable is set and price otherwise. Providers left out keep 0.0, so
        // the lookup below still runs for them, with price 0.
        double didiPrice = 0.0, shenzhouPrice = 0.0, caocaoPrice = 0.0, yidaoPrice = 0.0, didaPrice = 0, shouqiPrice = 0;
        if (type.containsKey("didi") && type.get("didi") && didi != null) {
            didiPrice = didi.estimate_price.favourable ? didi.estimate_price.real_price:didi.estimate_price.price;
        }

        if (type.containsKey("caocao") && type.get("caocao") && caocao != null) {
            caocaoPrice = caocao.estimate_price.favourable ? caocao.estimate_price.real_price : caocao.estimate_price.price ;
        }

        if (type.containsKey("yidao") && type.get("yidao") && yidao != null) {
            yidaoPrice = yidao.estimate_price.favourable ? yidao.estimate_price.real_price : yidao.estimate_price.price ;
        }

        if (type.containsKey("shenzhou") && type.get("shenzhou") && shenzhou != null) {
            shenzhouPrice = shenzhou.estimate_price.favourable ? shenzhou.estimate_price.real_price: shenzhou.estimate_price.price;
        }

        if (type.containsKey("dida") && type.get("dida") && dida != null) {
            didaPrice = dida.estimate_price.favourable ? dida.estimate_price.real_price : dida.estimate_price.price;
        }

        if (type.containsKey("shouqi") && type.get("shouqi") && shouqi != null) {
            shouqiPrice = shouqi.estimate_price.favourable ? shouqi.estimate_price.real_price : shouqi.estimate_price.price;
        }

        // One coupon candidate per provider, each looked up with that provider's fare, the same
        // category and the same coupon list.
        WelfareBean similar1 = WelfareBean.getFavorable(didiPrice, cc_category, welfs);
        WelfareBean similar2 = WelfareBean.getFavorable(caocaoPrice, cc_category, welfs);
        WelfareBean similar3 = WelfareBean.getFavorable(yidaoPrice, cc_category, welfs);
        WelfareBean similar4 = WelfareBean.getFavorable(shenzhouPrice, cc_category, welfs);
        WelfareBean similar5 = WelfareBean.getFavorable(didaPrice, cc_category, welfs);
        WelfareBean similar6 = WelfareBean.getFavorable(shouqiPrice, cc_category, welfs);
        // Ranking is recomputed only on request, and only after the candidates exist, because
        // updateRanking subtracts each candidate's price from its fare. dida's candidate is not
        // passed in.
        if (isChange) {
            updateRanking(similar1,similar2,similar3,similar4,similar6);
        }
        // A car_type of "didi" keeps the didi candidate. A known provider name picks that
        // provider's candidate. Any other value, including null, falls through to choosing across
        // the providers.
        WelfareBean welfare = similar1;
        if (!"didi".equals(car_type)) {
            if ("caocao".equals(car_type)) {
                welfare = similar2;
            } else if ("yidao".equals(car_type)) {
                welfare = similar3;
            } else if ("shenzhou".equals(car_type)) {
                welfare = similar4;
            } else if ("dida".equals(car_type)) {
                welfare = similar5;
            } else if ("shouqi".equals(car_type)) {
                welfare = similar6;
            }  else {
                // The list holds five candidates; dida's candidate is not among them.
                List<WelfareBean> welfareList = new ArrayList<>();
                welfareList.add(similar1);
                welfareList.add(similar2);
                welfareList.add(similar3);
                welfareList.add(similar4);
                welfareList.add(similar6);
                // The comparator sorts candidates by price, highest first. Whenever the second
                // argument has id -1, the first argument is placed before it. For example, prices
                // 10, 5 and 8 sort to 10, 8, 5.
                Collections.sort(welfareList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return comparePrice((WelfareBean) o1, (WelfareBean) o2);
                    }
                    public int comparePrice(WelfareBean less, WelfareBean more) {
                        if (more.id == -1) {
                            return -1;
                        }
                        if (less.price > more.price) {
                            return -1;
                        } else if (less.price == more.price) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
                // If even the first candidate has id -1, no usable coupon exists and null is
                // returned instead of that bean.
                if (welfareList.get(0).id == -1) {
                    welfare = null;
                } else {
                    welfare = welfareList.get(0);
                }
            }
        }
        return welfare;
    }

    /**
     * Ranks the five providers other than dida by net fare and by pickup time, and stores the
     * winning provider codes in welf and fast.
     */
    private void updateRanking(WelfareBean similar1,WelfareBean similar2,WelfareBean similar3,WelfareBean similar4, WelfareBean similar6) {
        if (require_level == 0) {
            fast = -1;
            welf = -1;
        } else {
            // Each list always receives exactly five entries, added in code order 0 to 4.
            // Collections.sort is stable, so on a tie the provider with the lower code wins.
            List<Contrast> lowerPrice  = new ArrayList<>();
            List<Contrast> fastTime  = new ArrayList<>();
            if (type.containsKey("didi") && type.get("didi")) {
                // 99999.0 is the default pickup time that stands in for "no car". The net fare is
                // the provider's fare minus its coupon price, with the coupon treated as 0 when it
                // is absent.
                double d1 = 0.0,d2=99999.0;
                if (similar1 == null) {
                    d1 =0.0;
                }else {
                    d1 = similar1.price;
                }
                // For example, a favourable real_price of 30 with a coupon priced 5 gives a net
                // fare of 25. A non-favourable price of 28 with no coupon gives 28.
                if (didi.estimate_price.favourable) {
                    d1 = didi.estimate_price.real_price - d1 ;
                    lowerPrice.add(new Contrast(0,"didi",d1));
                }else {
                    d1 = didi.estimate_price.price - d1 ;
                    lowerPrice.add(new Contrast(0,"didi",d1));
                }
                // min_duration is used only when a car is reported and the text is not empty.
                // Double.valueOf throws NumberFormatException on text that is not numeric, which
                // aborts the ranking.
                if (didi != null && didi.min_duration != null && didi.min_duration.has_car && StringUtils.isNotEmpty(didi.min_duration.min_duration)) {
                    d2 =Double.valueOf(didi.min_duration.min_duration);                }
                fastTime.add(new Contrast(0, "didi", d2));
            }else {
                // A provider that is not flagged gets 99999 in both lists, so it sorts behind any
                // normal value.
                lowerPrice.add(new Contrast(0,"didi",99999));
                fastTime.add(new Contrast(0,"didi",99999));
            }

            if (type.containsKey("caocao") && type.get("caocao")){
                double d1 = 0.0,d2 = 99999.0;
                if (similar2 == null) {
                    d1 =0.0;
                }else {
                    d1 = similar2.price;
                }
                if (caocao.estimate_price.favourable) {
                    d1 = caocao.estimate_price.real_price - d1;
                    lowerPrice.add(new Contrast(1,"caocao",d1));
                }else {
                    d1 = caocao.estimate_price.price - d1;
                    lowerPrice.add(new Contrast(1,"caocao",d1));
                }
                if (caocao != null && caocao.min_duration != null && caocao.min_duration.has_car && StringUtils.isNotEmpty(caocao.min_duration.min_duration)) {
                    d2 =Double.valueOf(caocao.min_duration.min_duration);                }
                fastTime.add(new Contrast(1, "caocao", d2));
            }else {
                lowerPrice.add(new Contrast(1,"caocao",99999));
                fastTime.add(new Contrast(1, "caocao", 99999));
            }


            if (type.containsKey("yidao") && type.get("yidao")) {
                double d1 = 0.0,d2 = 99999.0;
                if (similar3 == null) {
                    d1 =0.0;
                }else {
                    d1 = similar3.price;
                }
                if (yidao.estimate_price.favourable) {
                    d1 = yidao.estimate_price.real_price - d1;
                    lowerPrice.add(new Contrast(2,"yidao",d1));
                }else {
                    d1 = yidao.estimate_price.price - d1;
                    lowerPrice.add(new Contrast(2,"yidao",d1));
                }
                if (yidao != null && yidao.min_duration != null && yidao.min_duration.has_car && StringUtils.isNotEmpty(yidao.min_duration.min_duration)) {
                    d2 =Double.valueOf(yidao.min_duration.min_duration);                }
                fastTime.add(new Contrast(2, "yidao", d2));
            }else {
                lowerPrice.add(new Contrast(2,"yidao",99999));
                fastTime.add(new Contrast(2, "yidao", 99999));
            }
            if (type.containsKey("shenzhou") && type.get("shenzhou")){
                double d1 = 0,d2 = 99999.0;
                if (similar4 == null) {
                    d1 =0.0;
                }else {
                    d1 = similar4.price;
                }
                if (shenzhou.estimate_price.favourable) {
                    d1 = shenzhou.estimate_price.real_price - d1;
                    lowerPrice.add(new Contrast(3,"shenzhou",d1));
                }else {
                    d1 = shenzhou.estimate_price.price - d1;
                    lowerPrice.add(new Contrast(3,"shenzhou",d1));
                }
                if (shenzhou != null && shenzhou.min_duration != null && shenzhou.min_duration.has_car && StringUtils.isNotEmpty(shenzhou.min_duration.min_duration)) {
                    d2 =Double.valueOf(shenzhou.min_duration.min_duration);                }
                fastTime.add(new Contrast(3, "shenzhou", d2));
            }else {
                lowerPrice.add(new Contrast(3,"shenzhou",99999));
                fastTime.add(new Contrast(3, "shenzhou", 99999));
            }
            if (type.containsKey("shouqi") && type.get("shouqi")){
                double d1 = 0, d2 = 99999.0;
                if (similar6 == null) {
                    d1 =0.0;
                }else {
                    d1 = similar6.price;
                }
                if (shouqi.estimate_price.favourable) {
                    d1 = shouqi.estimate_price.real_price - d1;
                    lowerPrice.add(new Contrast(4,"shouqi",d1));
                }else {
                    d1 = shouqi.estimate_price.price - d1;
                    lowerPrice.add(new Contrast(4,"shouqi",d1));
                }
                if (shouqi != null && shouqi.min_duration != null && shouqi.min_duration.has_car && StringUtils.isNotEmpty(shouqi.min_duration.min_duration)) {
                    d2 =Double.valueOf(shouqi.min_duration.min_duration);                }
                fastTime.add(new Contrast(4, "shouqi", d2));
            }else {
                lowerPrice.add(new Contrast(4,"shouqi",99999));
                fastTime.add(new Contrast(4, "shouqi", 99999));
            }

            // Both sorts are ascending, so the smallest net fare or the shortest duration ends up
            // first.
            Collections.sort(lowerPrice, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNumber((Contrast) o1, (Contrast) o2);
                }

                public int compareNumber(Contrast less, Contrast more) {
                    if (less.number > more.number) {
                        return 1;
                    } else if (less.number == more.number) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // For example, net fares didi 25, caocao 28 and 99999 for the rest give welf = 0. If
            // all five providers are unflagged, every entry is 99999 and the stable sort leaves
            // didi, code 0, first.
            welf = lowerPrice.get(0).index;

            Collections.sort(fastTime, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareNumber((Contrast) o1, (Contrast) o2);
                }
                public int compareNumber(Contrast less, Contrast more) {
                    if (less.number > more.number) {
                        return 1;
                    } else if (less.number == more.number) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            // Same rule as welf: the shortest duration wins, and when nothing is known, code 0
            // wins on the 99999 tie.
            fast = fastTime.get(0).index;
        }
    }

    /**
     * Pairs a provider code and name with the value being ranked. It is an inner class, so each
     * instance is tied to an EstimateResult.
     */
    public class Contrast {
        public double number;
        public int index;
        public String serverType;
        public Contrast(int index,String serverType,double number) {
            this.index =index;
            this.serverType = serverType;
            this.number = number;
        }

        @Override
        public String toString() {
            return "Contrast{" +
                    "number=" + number +
                    ", index=" + index +
                    ", server_type='" + serverType + '\'' +
                    '}';

        }
    }

    /**
     * Returns the code for the named provider only when it is flagged true. For example, "caocao"
     * returns 1 only if caocao is flagged. Any other case, including "dida", an unknown name or
     * null, returns -1.
     */
    public int getServerTypeIndex(String server_type) {
        int index = -1;
        if ("didi".equals(server_type) && type.containsKey(server_type) && type.get(server_type)) {
            index = 0;
        }
        if ("caocao".equals(server_type) && type.containsKey(server_type) && type.get(server_type)) {
            index = 1;
        }
        if ("yidao".equals(server_type) && type.containsKey(server_type) && type.get(server_type)) {
            index = 2;
        }
        if ("shenzhou".equals(server_type) && type.containsKey(server_type) && type.get(server_type)) {
            index = 3;
        }
        if ("shouqi".equals(server_type) && type.containsKey(server_type) && type.get(server_type)) {
            index = 4;
        }
        return index;
    }

    /**
     * Returns the first flagged provider in the order didi, caocao, yidao, shenzhou, shouqi. When
     * none is flagged it returns 0, which cannot be told apart from didi. dida is not considered.
     */
    public int getServerTypeIndex() {
        int index =0;
        if (type.containsKey("didi") && type.get("didi")) {
            index = 0;
        }else if (type.containsKey("caocao") && type.get("caocao")) {
            index = 1;
        }else if (type.containsKey("yidao") && type.get("yidao")) {
            index = 2;
        }else if (type.containsKey("shenzhou") && type.get("shenzhou")) {
            index = 3;
        }else if (type.containsKey("shouqi") && type.get("shouqi")) {
            index = 4;
        }
        return index;
    }

    /**
     * Maps a code back to its provider name, using the same codes as getServerType. An unknown
     * code gives "".
     */
    public String getServerTypeName(int index) {
        String name = "";

        if (index ==0) {
            name = "didi";
        }else if (index == 1) {
            name = "caocao";
        }else if (index ==2) {
            name = "yidao";
        }else if (index == 3 ) {
            name = "shenzhou";
        }else if (index == 4) {
            name = "shouqi";
        } else if (index ==-2) {
            name = "dida";
        }
        return name;
    }

    /**
     * An empty dispatchBean is replaced by a comma-separated list of the flagged providers, built
     * from getServerType. The list always runs in the order didi, shenzhou, caocao, yidao, shouqi,
     * dida. For example, with didi and caocao flagged the result is "didi,caocao", and with none
     * flagged it is "". A non-empty dispatchBean is returned unchanged.
     */
    public String getServerIndexParam(String dispatchBean) {
        if (!StringUtils.isNotEmpty(dispatchBean)) {
            Map<Integer, Estimate> map = getServerType();
            StringBuffer param = new StringBuffer();
            if (map.containsKey(0)) {
                param.append("didi,");
            }
            if (map.containsKey(3)) {
                param.append("shenzhou,");
            }
            if (map.containsKey(1)) {
                param.append("caocao,");
            }
            if (map.containsKey(2)) {
                param.append("yidao,");
            }
            if (map.containsKey(4)) {
                param.append("shouqi,");
            }
            if (map.containsKey(-2)) {
                param.append("dida,");
            }
            // drop the trailing comma, if any
            dispatchBean = param.length() > 0 ? param.toString().substring(0, param.length()-1) : param.toString();
        }
        return dispatchBean;
    }
}
