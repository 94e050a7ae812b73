/*
 * Turns walking-route steps from the map SDK into styled guidance text and pairs each piece of
 * text with the map points and icon it belongs to. buildRouteTexts walks the step list and calls
 * the smaller builders. Each builder returns a list of SpannableString pieces that styleText marks
 * as either highlighted (white, larger) or secondary (gray). Result entries are HashMaps keyed by
 * text, latlng and icon, kept in route order. A turn entry is started from one step but finished
 * in the next iteration, which adds the next road name and that step's first two points before
 * storing it.
 */
package com.priratia.svwentrynaviapp.poisendtocar.guidance;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkStep;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.poisendtocar.map.MapUtil;
import com.priratia.svwentrynaviapp.util.CommonUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 路线富文本的构建
 */
public class RouteTextBuilder {

	/**
	 * @Title: buildStepText
	 * @Description: 构建一步导航的文本信息
	 * @Param WalkStep
	 *            段，boolean标志是否为起点段，boolean标志文字是否换行显示
	 * @Return List<SpannableString>
	 */
	public static List<SpannableString> buildStepText(WalkStep step, boolean isBegin, boolean isEnter) {
		List<SpannableString> spanString = new ArrayList<>();
		// Begin text is a gray 从我的位置 piece followed by white road and direction pieces; for road
		// X, orientation 东 and isEnter false the pieces read 从我的位置, 沿X, ，向东出发.
		if (isBegin) {
			/* 起点信息 */
			spanString.add(styleText(false, new SpannableString("从我的位置 ")));
			// Road and orientation are each skipped when null or empty; without an orientation the
			// plain 出发 piece is used, so the begin text always ends with a departure word.
			if (step.getRoad() != null && !"".equals(step.getRoad())) {
				spanString.add(styleText(true, new SpannableString("沿" + step.getRoad())));
			}
			if (step.getOrientation() != null && !"".equals(step.getOrientation())) {
				// isEnter puts the direction on a new line instead of after a comma.
				if (isEnter) {
					spanString.add(styleText(true, new SpannableString("\n向" + step.getOrientation() + "出发")));
				} else {
					spanString.add(styleText(true, new SpannableString("，向" + step.getOrientation() + "出发")));
				}
			} else {
				spanString.add(styleText(true, new SpannableString("出发")));
			}

			if (isEmpty(spanString)) {
				return null;
			}
		} else {
			/* 不是起点信息 */
			int distance = (int) step.getDistance();
			// Non-begin text describes walking along the step; the int cast above truncates the
			// distance to whole meters.
			if (step.getRoad() != null && !"".equals(step.getRoad())) {
				spanString.add(styleText(false, new SpannableString("沿 ")));
				if (isEnter) {
					spanString.add(styleText(true, new SpannableString(step.getRoad() + "\n ")));
				} else {
					spanString.add(styleText(true, new SpannableString(step.getRoad() + "， ")));
				}
			}

			// Meters are shown only above 50: 73.6 becomes 73 and gives 直行 73米, while 40 gives
			// just 直行.
			if (distance > 50) {
				spanString.add(styleText(true, new SpannableString("直行 ")));
				spanString.add(styleText(false, new SpannableString(distance + "米")));
			} else {
				spanString.add(styleText(true, new SpannableString("直行")));
			}

			if (isEmpty(spanString)) {
				return null;
			}
		}
		return spanString;
	}

	/**
	 * @Title: buildArrivalText
	 * @Description: 构建带有目的地示意的文本信息
	 * @Param dest 目的地字符串
	 * @Return List<SpannableString>
	 */
	public static List<SpannableString> buildArrivalText(String dest) {
		// Returns null when dest is null or empty; otherwise returns two pieces, a gray 到达 and the
		// white destination name.
		if (!CommonUtils2.isNullOrEmpty(dest)) {
			List<SpannableString> spanString = new ArrayList<>();
			spanString.add(styleText(false, new SpannableString("到达 ")));
			spanString.add(styleText(true, new SpannableString(dest)));
			if (!isEmpty(spanString)) {
				return spanString;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * @Title: isEmpty
	 * @Description: 判断spanString是否为空
	 * @Return boolean
	 */
	public static boolean isEmpty(List<SpannableString> spanString) {
		// Null and zero-size lists both count as empty.
		if (spanString == null || spanString.size() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * @Title: styleText
	 * @Description: 文本富文本格式
	 * @Param isbold 是否突出显示，span 要设置格式的文本
	 * @Return SpannableString
	 */
	public static SpannableString styleText(boolean isbold, SpannableString span) {
		// The spans cover the whole text, and the same SpannableString is changed and returned, so
		// a piece passed in is styled in place.
		if (isbold) {
			span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 白色
			span.setSpan(new RelativeSizeSpan(1.2f), 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 增加文本字号
		} else {
			span.setSpan(new RelativeSizeSpan(1.1f), 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 中等常规字号
			span.setSpan(new ForegroundColorSpan(Color.GRAY), 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 灰色
		}
		return span;
	}

	/**
	 * @Title: buildAfterDistanceText
	 * @Description: 构建米后XXX的文本
	 * @Param distance转向前距离，action转向决策
	 * @Return List<SpannableString>
	 */
	public static List<SpannableString> buildAfterDistanceText(int distance, String action) {
		List<SpannableString> spanString = new ArrayList<>();
		// The distance shown is capped at 50: 120 gives 50米后 and 30 gives 30米后, followed by the
		// highlighted action text.
		if (distance > 50) {
			spanString.add(styleText(false, new SpannableString(50 + "米后 ")));
		} else {
			spanString.add(styleText(false, new SpannableString(distance + "米后 ")));
		}
		spanString.add(styleText(true, new SpannableString(action)));
		return spanString;
	}

	/**
	 * @Title: buildEnterRoadText
	 * @Description: 构建进入某路的文本
	 * @Param WalkStep段，boolean标志文字是否换行显示
	 * @Return List<SpannableString>
	 */
	public static List<SpannableString> buildEnterRoadText(WalkStep step, boolean isBeginEnd) {
		List<SpannableString> spanString = new ArrayList<>();
		// isBeginEnd chooses a line break or a comma before 进入; the road name is used as the step
		// returns it.
		if (isBeginEnd) {
			spanString.add(styleText(false, new SpannableString("\n进入")));
		} else {
			spanString.add(styleText(false, new SpannableString("，进入")));
		}
		spanString.add(styleText(true, new SpannableString(step.getRoad())));
		return spanString;
	}

	/**
	 * @Title: buildStraightText
	 * @Description: 构建直行段文本
	 * @Param distance 直行距离
	 * @Return List<SpannableString>
	 */
	public static List<SpannableString> buildStraightText(int distance) {
		List<SpannableString> spanString = new ArrayList<>();
		spanString.add(styleText(true, new SpannableString("直行 ")));
		// Only the 直行 word is highlighted; the distance text comes from MapUtil.formatDistance
		// with a null second argument.
		spanString.add(styleText(false, new SpannableString(MapUtil.formatDistance(distance, null))));
		return spanString;
	}

	/**
	 * @Title: buildRouteTexts
	 * @Description: 构建路线Map
	 * @Param List<WalkStep> 步行的导航信息段，Starpoint，DestStation，EndPoint，布尔标志位:文字是否换行显示
	 * @Return List<Map<String, Object>>路线富文本Map，Map中包含text，latlng，icon键值对
	 */
	public static List<Map<String, Object>> buildRouteTexts(List<WalkStep> WalkStep, Context mContent, LatLng Starpoint, String DestStation, LatLng EndPoint,
			boolean isChange) {
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;
		List<LatLng> latlng = null;
		List<SpannableString> spanStrings = null;
		// A list of exactly one step takes the short path below; any other size, including zero,
		// uses the loop, and an empty list gives an empty result.
		if (WalkStep.size() != 1) {
			for (int children = 0; children < WalkStep.size(); children++) {
				if (children == 0) {
					/* 起点段 */
					map = new HashMap<String, Object>();
					// First step: the start entry links Starpoint to the first polyline point of
					// step 0 and uses the icon 起点.
					if (isChange) {
						spanStrings = buildStepText(WalkStep.get(children), true, true);
						map.put("text", spanStrings);
					} else {
						spanStrings = buildStepText(WalkStep.get(children), true, false);
						map.put("text", spanStrings);
					}
					latlng = new ArrayList<LatLng>();
					latlng.add(Starpoint);
					latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline().get(0).getLatitude(), WalkStep.get(children)
							.getPolyline().get(0).getLongitude())));
					map.put("latlng", latlng);
					map.put("icon", "起点");
					mList.add(map);

					// A second entry for step 0 covers its whole polyline with the walking icon
					// 往前走.
					spanStrings = null;
					if (isChange) {
						spanStrings = buildStepText(WalkStep.get(children), false, true);
					} else {
						spanStrings = buildStepText(WalkStep.get(children), false, false);
					}
					if (spanStrings != null) {
						map = new HashMap<String, Object>();
						map.put("text", spanStrings);
						latlng = new ArrayList<LatLng>();

						for (int latlngChildren = 0; latlngChildren < WalkStep.get(children).getPolyline().size(); latlngChildren++) {
							latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline().get(latlngChildren).getLatitude(), WalkStep
									.get(children).getPolyline().get(latlngChildren).getLongitude())));
						}
						map.put("latlng", latlng);
						map.put("icon", "往前走");
						mList.add(map);
					}

					// The turn at the end of step 0 is prepared but not yet added: its map, text
					// and latlng, which holds the last polyline point, stay in the shared
					// variables until the next iteration finishes them.
					spanStrings = buildAfterDistanceText((int) WalkStep.get(children).getDistance(), WalkStep.get(children).getAction());
					map = new HashMap<String, Object>();
					map.put("icon", WalkStep.get(children).getAction());
					latlng = new ArrayList<LatLng>();

					latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline().get(WalkStep.get(children).getPolyline().size() - 1)
							.getLatitude(), WalkStep.get(children).getPolyline().get(WalkStep.get(children).getPolyline().size() - 1).getLongitude())));

				} else if (children > 0) {
					/* 进入某路段或者中间的转向点段 */
					if (spanStrings.size() > 0) {
						// Pending turn text from the previous step gets the road this step enters.
						// The first two points of this step's polyline are then appended, so every
						// step after the first needs at least two polyline points.
						if (WalkStep.get(children).getRoad() != null && !"".equals(WalkStep.get(children).getRoad())) {
							if (isChange) {
								spanStrings.addAll(buildEnterRoadText(WalkStep.get(children), true));
							} else {
								spanStrings.addAll(buildEnterRoadText(WalkStep.get(children), false));
							}
						}
						latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline().get(0).getLatitude(), WalkStep.get(children)
								.getPolyline().get(0).getLongitude())));
						latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline().get(1).getLatitude(), WalkStep.get(children)
								.getPolyline().get(1).getLongitude())));
						map.put("latlng", latlng);
						map.put("text", spanStrings);
						mList.add(map);
					}
					/* 此步的导航信息开始构建 */
					spanStrings = new ArrayList<SpannableString>();

					// Steps longer than 50 meters get their own straight entry spanning the step's
					// polyline, placed between the previous turn and this step's end.
					if (((int) WalkStep.get(children).getDistance()) > 50) {
						/* 转向点之间距离较远，添加直行段 */
						map = new HashMap<String, Object>();
						map.put("text", buildStraightText((int) WalkStep.get(children).getDistance()));
						latlng = new ArrayList<LatLng>();

						for (int latlngChildren = 0; latlngChildren < WalkStep.get(children).getPolyline().size(); latlngChildren++) {
							latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline().get(latlngChildren).getLatitude(), WalkStep
									.get(children).getPolyline().get(latlngChildren).getLongitude())));
						}
						map.put("latlng", latlng);
						map.put("icon", "往前走");
						mList.add(map);
					}

					/* 添加下个关键转向点的指引信息和目的地 */

					map = new HashMap<String, Object>();
					// Without an action, only a capped 米后 prefix and the step's last point are
					// prepared. They become a 终点 entry when the assistant action is 到达目的地;
					// otherwise they stay pending, with no icon, for the next iteration.
					if (WalkStep.get(children).getAction() == null || "".equals(WalkStep.get(children).getAction())) {
						if (((int) WalkStep.get(children).getDistance()) > 50) {
							spanStrings.add(styleText(false, new SpannableString(50 + "米后")));
						} else {
							spanStrings.add(styleText(false, new SpannableString((int) WalkStep.get(children).getDistance() + "米后")));
						}
						latlng = new ArrayList<LatLng>();

						latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline()
								.get(WalkStep.get(children).getPolyline().size() - 1).getLatitude(), WalkStep.get(children).getPolyline()
								.get(WalkStep.get(children).getPolyline().size() - 1).getLongitude())));
						if ("到达目的地".equals(WalkStep.get(children).getAssistantAction())) {
							spanStrings.addAll(buildArrivalText(DestStation));
							map.put("text", spanStrings);

							// The end entry runs from the step's last polyline point to EndPoint.
							latlng.add(EndPoint);
							map.put("latlng", latlng);
							map.put("icon", "终点");
							mList.add(map);
						}
					} else {
						// With an action, a last step marked 到达目的地 becomes the end entry and the
						// method returns at once.
						if (children == (WalkStep.size() - 1) && !CommonUtils2.isNullOrEmpty(WalkStep.get(children).getAssistantAction())
								&& "到达目的地".equals(WalkStep.get(children).getAssistantAction())) {
							/* 终点段 */
							spanStrings.addAll(buildArrivalText(DestStation));
							map.put("text", spanStrings);
							latlng = new ArrayList<LatLng>();
							latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline()
									.get(WalkStep.get(children).getPolyline().size() - 1).getLatitude(), WalkStep.get(children).getPolyline()
									.get(WalkStep.get(children).getPolyline().size() - 1).getLongitude())));
							latlng.add(EndPoint);
							map.put("latlng", latlng);
							map.put("icon", "终点");
							mList.add(map);
							return mList;
						} else {
							// Any other step with an action leaves a pending turn entry, as step 0
							// does, with that action as its icon.
							spanStrings = buildAfterDistanceText((int) WalkStep.get(children).getDistance(), WalkStep.get(children).getAction());
							map.put("icon", WalkStep.get(children).getAction());
							latlng = new ArrayList<LatLng>();
							latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(children).getPolyline()
									.get(WalkStep.get(children).getPolyline().size() - 1).getLatitude(), WalkStep.get(children).getPolyline()
									.get(WalkStep.get(children).getPolyline().size() - 1).getLongitude())));

							/* 中间的转向点 */
						}

					}
				}
			}
			// The loop path returns here, so the logging below runs only for a single step.
			return mList;
		}

		else {
			/* 只有一段步行 */
			map = new HashMap<String, Object>();

			// Single step: the start entry is built as for the first step of a longer route.
			if (isChange) {
				spanStrings = buildStepText(WalkStep.get(0), true, true);
				map.put("text", spanStrings);
			} else {
				spanStrings = buildStepText(WalkStep.get(0), true, false);
				map.put("text", spanStrings);
			}
			map.put("icon", "起点");

			latlng = new ArrayList<LatLng>();
			latlng.add(Starpoint);
			map.put("latlng", latlng);
			// The second point is added after the list is put in the map; the map holds the same
			// list object, so it still sees both points.
			latlng.add(MapUtil.toLatLngFromPoint(new LatLonPoint(WalkStep.get(0).getPolyline().get(0).getLatitude(), WalkStep.get(0).getPolyline().get(0)
					.getLongitude())));
			mList.add(map);
			/* 终点段 */
			map = new HashMap<String, Object>();
			spanStrings = new ArrayList<SpannableString>();

			// The end entry uses the capped prefix, so 120 meters gives 50米后. It is added only
			// when the assistant action is 到达目的地; otherwise only the start entry is returned.
			if (((int) WalkStep.get(0).getDistance()) > 50) {
				spanStrings.add(styleText(false, new SpannableString(50 + "米后")));
			} else {
				spanStrings.add(styleText(false, new SpannableString((int) WalkStep.get(0).getDistance() + "米后")));
			}
			if ("到达目的地".equals(WalkStep.get(0).getAssistantAction())) {
				spanStrings.addAll(buildArrivalText(DestStation));
				map.put("text", spanStrings);

				LatLonPoint mlatLonPoint = new LatLonPoint(WalkStep.get(0).getPolyline().get(WalkStep.get(0).getPolyline().size() - 1).getLatitude(),
						WalkStep.get(0).getPolyline().get(WalkStep.get(0).getPolyline().size() - 1).getLongitude());
				latlng = new ArrayList<LatLng>();
				latlng.add(MapUtil.toLatLngFromPoint(mlatLonPoint));
				latlng.add(EndPoint);
				map.put("latlng", latlng);
				map.put("icon", "终点");
				mList.add(map);
			}
		}
		// Logs each entry's text at error level.
		for (int i = 0; i < mList.size(); i++) {
			Logger.logError("TextSpannable", mList.get(i).get("text").toString());
		}
		return mList;

	}
}
