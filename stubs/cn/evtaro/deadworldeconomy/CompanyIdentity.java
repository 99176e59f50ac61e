// Stand-in for the economy mod's CompanyIdentity: plain Chinese names, profiles and slogans of the four companies.
package cn.evtaro.deadworldeconomy;

public final class CompanyIdentity {
    /** Where a slogan is shown. */
    public enum Surface { CORPORATE }

    public static String name(String code) {
        return switch (code == null ? "" : code) {
            case "AGRO" -> "农业集团";
            case "MEDIC" -> "医疗集团";
            case "SALVAGE" -> "回收集团";
            case "SHELTER" -> "庇护集团";
            default -> String.valueOf(code);
        };
    }

    public static String shortName(String code) {
        String name = name(code);
        return name.endsWith("集团") ? name.substring(0, name.length() - 2) : name;
    }

    public static String profile(String code) {
        return switch (code == null ? "" : code) {
            case "AGRO" -> "农业集团负责种植、养殖与食物加工，为据点供应口粮。";
            case "MEDIC" -> "医疗集团负责救治伤员、调配药品与防疫。";
            case "SALVAGE" -> "回收集团负责搜寻、拆解与回收可用物资。";
            case "SHELTER" -> "庇护集团负责建造、维护据点并组织守备。";
            default -> name(code);
        };
    }

    public static String slogan(String code, Surface surface) {
        return switch (code == null ? "" : code) {
            case "AGRO" -> "有粮，才有明天。";
            case "MEDIC" -> "让每个人都能回家。";
            case "SALVAGE" -> "废墟里也有生路。";
            case "SHELTER" -> "墙在，人就在。";
            default -> "";
        };
    }
}
