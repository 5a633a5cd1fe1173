/*
 * Settings for a recognition call: the largest k for top-k results, whether adaptive top-k is on,
 * and whether accuracy mode is on. Shared preset instances cover common cases. Because the setters
 * are public, calling one on a preset changes it for every user of that constant.
 */
package com.welrarex.middlewareInterface.bean;

public class RecognizeConfig {

    /**
     * 精度模式
     */
    @Deprecated
    public static final RecognizeConfig ACCURATE;
    /**
     * 默认配置
     */
    public static final RecognizeConfig DEFAULT;
    static {
        // DEFAULT returns at most 4 results with adaptive top-k on. ACCURATE is the same but also
        // sets the accuracy flag.
        DEFAULT = new RecognizeConfig(4, true,false);
        ACCURATE = new RecognizeConfig(4, true,true);
    }

    public static final RecognizeConfig TOP3;
    public static final RecognizeConfig TOP5;
    public static final RecognizeConfig TOP10;

    static {
        // These presets fix k at 3, 5 or 10 with adaptive top-k off.
        TOP3 = new RecognizeConfig(3, false,false);
        TOP5 = new RecognizeConfig(5, false,false);
        TOP10 = new RecognizeConfig(10, false,false);
    }


    /**
     * Top k的最大k值
     */
    int top_k;
    /**
     * 是否开启自适应top_k
     */
    boolean sv;
    /**
     * 是否为精度模式
     */
    boolean accurate;

    /**
     * Leaves top_k at 0 and both flags false until setters are called.
     */
    public RecognizeConfig() {
    }

    public RecognizeConfig(int topK, boolean sv, boolean accurate) {
        this.top_k = topK;
        this.sv = sv;
        this.accurate = accurate;
    }

    public int getTop_k() {
        return top_k;
    }

    public void setTop_k(int topK) {
        this.top_k = topK;
    }

    public boolean isSv() {
        return sv;
    }

    public void setSv(boolean sv) {
        this.sv = sv;
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }
}
