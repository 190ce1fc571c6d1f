// Stand-in data for the map SDK's search, geocoder and route: a small list of Shanghai (021) and Chengdu (028) places.
package com.sydedex.mapapi.core;

import java.util.ArrayList;
import java.util.List;

public final class Places {
	private static final String[] ROWS = {
			"021|机场|浦东国际机场|浦东新区|启航路900号|31.1443|121.8083",
			"021|机场|虹桥国际机场|长宁区|虹桥路2550号|31.1979|121.3363",
			"021|火车站|上海火车站|静安区|秣陵路303号|31.2495|121.4555",
			"021|火车站|上海虹桥站|闵行区|申贵路1500号|31.1945|121.3210",
			"021|火车站|上海南站|徐汇区|沪闵路9001号|31.1547|121.4299",
			"021|景点|人民广场|黄浦区|人民大道|31.2304|121.4737",
			"021|景点|外滩|黄浦区|中山东一路|31.2400|121.4900",
			"021|景点|东方明珠|浦东新区|世纪大道1号|31.2397|121.4998",
			"021|商圈|陆家嘴|浦东新区|陆家嘴环路|31.2359|121.5055",
			"021|商圈|南京东路步行街|黄浦区|南京东路|31.2381|121.4800",
			"021|景点|豫园|黄浦区|安仁街218号|31.2272|121.4921",
			"021|商圈|新天地|黄浦区|太仓路181弄|31.2190|121.4740",
			"021|景点|静安寺|静安区|南京西路1686号|31.2233|121.4453",
			"021|商圈|徐家汇|徐汇区|漕溪北路|31.1950|121.4371",
			"021|景点|上海科技馆|浦东新区|世纪大道2000号|31.2190|121.5444",
			"021|景点|世纪公园|浦东新区|锦绣路1001号|31.2160|121.5518",
			"021|景点|中山公园|长宁区|长宁路780号|31.2209|121.4176",
			"021|商圈|五角场|杨浦区|淞沪路|31.2992|121.5146",
			"021|体育场馆|上海体育场|徐汇区|天钥桥路666号|31.1833|121.4370",
			"021|景点|上海动物园|长宁区|虹桥路2381号|31.1930|121.3660",
			"021|展馆|上海世博中心|浦东新区|世博大道1500号|31.1870|121.4900",
			"028|机场|双流国际机场|双流区|机场路|30.5785|103.9471",
			"028|火车站|成都东站|成华区|邛崃山路333号|30.6294|104.1413",
			"028|火车站|成都站|金牛区|二环路北二段|30.6963|104.0733",
			"028|火车站|成都南站|武侯区|人民南路四段|30.6097|104.0714",
			"028|景点|天府广场|青羊区|人民南路一段|30.6574|104.0658",
			"028|商圈|春熙路|锦江区|春熙路|30.6570|104.0817",
			"028|景点|宽窄巷子|青羊区|长顺上街|30.6640|104.0555",
			"028|景点|武侯祠|武侯区|武侯祠大街231号|30.6462|104.0480",
			"028|景点|锦里|武侯区|武侯祠大街|30.6448|104.0493",
			"028|景点|杜甫草堂|青羊区|青华路37号|30.6603|104.0280",
			"028|景点|文殊院|青羊区|文殊院街66号|30.6750|104.0720",
			"028|景点|大熊猫繁育研究基地|成华区|熊猫大道1375号|30.7330|104.1460",
			"028|商圈|太古里|锦江区|中纱帽街8号|30.6540|104.0830",
			"028|展馆|世纪城新国际会展中心|高新区|世纪城路198号|30.5530|104.0730",
			"028|景点|成都欢乐谷|金牛区|西华大道16号|30.7080|104.0400" };

	public static final List<Place> ALL = new ArrayList<Place>();
	static {
		for (String row : ROWS)
			ALL.add(new Place(row.split("\\|")));
	}

	public static class Place {
		public final String cityCode, type, title, district, street, city;
		public final GeoPoint point;

		Place(String[] f) {
			cityCode = f[0];
			type = f[1];
			title = f[2];
			district = f[3];
			street = f[4];
			point = new GeoPoint((int) Math.round(Double.parseDouble(f[5]) * 1E6), (int) Math.round(Double.parseDouble(f[6]) * 1E6));
			city = "021".equals(cityCode) ? "上海市" : "成都市";
		}

		public PoiItem toPoiItem() {
			PoiItem item = new PoiItem(cityCode + "-" + ALL.indexOf(this), point, title, district + street);
			item.setTypeDes(type);
			return item;
		}
	}

	/** Great-circle distance in metres. */
	public static double distance(GeoPoint a, GeoPoint b) {
		double la1 = Math.toRadians(a.getLatitudeE6() / 1E6), la2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
