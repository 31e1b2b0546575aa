/*
 * Maps a degree to a Zhilian search code by RequirementFilter rank: rank 1 gives 9, rank 2 gives
 * 12 if the text contains 中专 or 中技 and 7 otherwise, and rank 3 gives 5.
 */
package com.drametro.zhilian;

import com.drametro.delivery.RequirementFilter;

/**
 * 智联搜索的学历代码映射。
 * 无对应代码时返回 null（不带 degree 参数）。
 */
final class ZhilianEduLevel {

    private ZhilianEduLevel() {
    }

    static String code(String myDegree) {
        int rank = RequirementFilter.rankOfDegree(myDegree);
        if (rank == 1) return "9";
        if (rank == 2) {
            boolean zhongZhuan = myDegree != null && (myDegree.contains("中专") || myDegree.contains("中技"));
            return zhongZhuan ? "12" : "7";
        }
        if (rank == 3) return "5";
        return null;
    }
}
