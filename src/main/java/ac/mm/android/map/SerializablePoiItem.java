package ac.mm.android.map;

import java.io.Serializable;

/**
 * Coordinates are stored as integer degrees times 1E6. equals and hashCode use coordinates and
 * title.
 */
public class SerializablePoiItem implements Serializable {

	private static final long serialVersionUID = -468021046620253431L;
	
	private String poiId;
	private int longitudeE6;
	private  int latitudeE6;
	private String title;
	private String city;
	private String typeDes;
	private String tel;
	private String adCode;
	private String typeCode;
	
	public SerializablePoiItem() {
	}
	
	/**
	 * Coordinates go through coordinateD2L, and poiId becomes "".
	 */
	public SerializablePoiItem(String title, Double longX, Double latY) {
		this(title, coordinateD2L(longX), coordinateD2L(latY));
	}

	/**
	 * Degrees to integer degrees times 1E6, truncated toward zero: 121.348 gives 121348000.
	 */
	private static int coordinateD2L(Double coordinateD) {
		return (int) (coordinateD * 1E6);
	}
	
	
	public SerializablePoiItem(String title, int longitudeE6, int latitudeE6) {
		// poiId becomes "" and city null; typeDes is set to "".
		this("", longitudeE6, latitudeE6, title,null);
	}
	
	public SerializablePoiItem(String poiId, int longitudeE6, int latitudeE6, String title, String city) {
		super();
		this.typeDes = "";
		this.poiId = poiId;
		this.longitudeE6 = longitudeE6;
		this.latitudeE6 = latitudeE6;
		this.title = title;
		this.city = city;
	}

	public Double getLongX() {
		// Converts back to degrees, e.g. 116397000 becomes 116.397.
		return (double)longitudeE6/1E6;
	}

	public Double getLatY() {
		return (double)latitudeE6/1E6;
	}

	/**
	 * The address is the title.
	 */
	public String getAddress(){
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * @param longitudeE6 the longitudeE6 to set
	 */
	public void setLongitudeE6(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}


	/**
	 * @param latitudeE6 the latitudeE6 to set
	 */
	public void setLatitudeE6(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}


	/**
	 * @param poiId the poiId to set
	 */
	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}


	/**
	 * @return the typeDes
	 */
	public String getTypeDes() {
		return typeDes;
	}


	/**
	 * @param typeDes the typeDes to set
	 */
	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}


	/**
	 * @return the tel
	 */
	public String getTel() {
		return tel;
	}


	/**
	 * @param tel the tel to set
	 */
	public void setTel(String tel) {
		this.tel = tel;
	}


	/**
	 * @return the adCode
	 */
	public String getAdCode() {
		return adCode;
	}


	/**
	 * @param adCode the adCode to set
	 */
	public void setAdCode(String adCode) {
		this.adCode = adCode;
	}


	public String getPoiId() {
		return poiId;
	}


	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if(o == null || o.getClass() != getClass()) {
			return false;
		}
		SerializablePoiItem poiItem = (SerializablePoiItem) o;
		// Throws NullPointerException when this item's title is null.
		if(getLongitudeE6() == poiItem.getLongitudeE6() && getLatitudeE6() == poiItem.getLatitudeE6()
				&& getTitle().equals(poiItem.getTitle())) {
			isEqual = true;
		}
		return isEqual;
	}


	@Override
	public int hashCode() {
		return (longitudeE6 * 31 + latitudeE6) * 31 + (title == null ? 0 : title.hashCode());
	}

	@Override
	public String toString() {
		return title;
	}
	
	public int getLongitudeE6() {
		return longitudeE6;
	}


	public int getLatitudeE6() {
		return latitudeE6;
	}


	public String getTitle() {
		return title;
	}


	/**
	 * @return the typeCode
	 */
	public String getTypeCode() {
		return typeCode;
	}


	/**
	 * @param typeCode the typeCode to set
	 */
	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}


	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}


	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

}
