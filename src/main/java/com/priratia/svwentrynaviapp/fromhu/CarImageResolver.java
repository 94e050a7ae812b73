/*
 * Maps a vehicle type code to a drawable resource id for the home screen car picture. Codes are
 * matched by exact, case-sensitive string equality. resolveCarImage only delegates to getCarImage,
 * and any code that is not matched to a specific picture gets the default drawable.
 */
package com.priratia.svwentrynaviapp.fromhu;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

public class CarImageResolver {

    /**
     * Tag for every log line written by getCarImage.
     */
    private static String logTag = "CodeLocating";

    private static String vw370_0Code = "VW370/0";//高尔夫a7  图片(home_centercar_golf_a7.png)
    private static String vw370_2Code = "VW370/2";//高尔夫 SPORTSVAN 正面图(home_centercar_golf_sportsvan_front.png)
    private static String vw481_0Code = "VW481/0";//up 图片(home_centercar_bbl.png)
    private static String vw483_0Code = "VW483/0";//test
    private static String vw371_0Code = "VW371/0";//乒乓车
    private static String vw331_5Code = "VW331/5";//尚昕五门
    private static String vw330_5Code = "VW330/5";//晶锐5门
    private static String vw276_0Code = "VW276/0";//宝来cc
    private static String vw326_3Code = "VW326/3";//尚昕3门
    private static String vw371_2Code = "VW371/2";//亮灿
    private static String vw483_1Code = "VW483/1";//polo
    private static String vw330_0Code = "VW330/0";//晶锐4门
    private static String vw326_4Code = "VW326/4";//尚昕4门
    private static String vw216_0Code = "VW216/0";//宝来


    /**
     * 根据车的编号获得对应的图片
     */
    public static int getCarImage(String carTypeCode) {
        // Default picture, returned for null, empty, listed-but-default and unknown codes alike.
        int carImageId = R.drawable.home_centercar_yqdz;

        Logger.logError(logTag, "getFVWCarImage :" + carTypeCode);

        // Null or empty codes skip all comparisons and keep the default id.
        if (!CommonUtils2.isNullOrEmpty(carTypeCode)) {//车型名称不为空
            // Only three codes change the result. For example "VW481/0" yields home_centercar_bbl,
            // while "vw481/0" differs in case and falls back to the default.
            if (carTypeCode.equals(vw370_0Code)) {
                carImageId = R.drawable.home_centercar_golf_a7;
            } else if (carTypeCode.equals(vw370_2Code)) {
                carImageId = R.drawable.home_centercar_golf_sportsvan_front;
            } else if (carTypeCode.equals(vw481_0Code)) {
                carImageId = R.drawable.home_centercar_bbl;
            } else if (carTypeCode.equals(vw483_0Code)
                    || carTypeCode.equals(vw371_0Code)
                    || carTypeCode.equals(vw331_5Code)
                    || carTypeCode.equals(vw330_5Code)
                    || carTypeCode.equals(vw276_0Code)
                    || carTypeCode.equals(vw326_3Code)
                    || carTypeCode.equals(vw371_2Code)
                    || carTypeCode.equals(vw483_1Code)
                    || carTypeCode.equals(vw330_0Code)
                    || carTypeCode.equals(vw326_4Code)) {
                // 使用默认图片
            } else if (carTypeCode.equals(vw216_0Code)) {
                // 使用默认图片
            }
        }
        // Codes in the last two branches arrive here with the default id unchanged, the same
        // result an unknown code such as "VW999/0" gets.
        return carImageId;
    }

    /**
     * 根据车的编号 获取对应的图片资源
     */
    public static int resolveCarImage(String carCode) {
        // Gives the same result as getCarImage for every input, including its log entry.
        int carImageId = getCarImage(carCode);
        return carImageId;
    }
}
