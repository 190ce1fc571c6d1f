/*
 * Holds one priced region: a rectangle given by its bottom-left and top-right corners, plus a
 * numeric type, a description, a price coefficient and a city code. All fields are boxed and may
 * be null. A nested enum lists range kinds.
 */
package com.obtano.customer.trans.search;

public class OrderRange{

	private Long id;
	/**
	 * The two corners are stored as separate X and Y values; nothing here checks that the
	 * left-bottom corner really lies below and to the left of the right-top one.
	 */
	private Double leftBottomX;
	private Double leftBottomY;
	private Double rightTopX;
	private Double rightTopY;
	/**
	 * Stored as a plain Integer and not tied to RangeType by any code here.
	 */
	private Integer type;
	private String description;
	private Double priceCoeff;
	private String cityCode;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Double getLeftBottomX() {
		return leftBottomX;
	}
	public void setLeftBottomX(Double leftBottomX) {
		this.leftBottomX = leftBottomX;
	}
	public Double getLeftBottomY() {
		return leftBottomY;
	}
	public void setLeftBottomY(Double leftBottomY) {
		this.leftBottomY = leftBottomY;
	}
	public Double getRightTopX() {
		return rightTopX;
	}
	public void setRightTopX(Double rightTopX) {
		this.rightTopX = rightTopX;
	}
	public Double getRightTopY() {
		return rightTopY;
	}
	public void setRightTopY(Double rightTopY) {
		this.rightTopY = rightTopY;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Double getPriceCoeff() {
		return priceCoeff;
	}
	public void setPriceCoeff(Double priceCoeff) {
		this.priceCoeff = priceCoeff;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	/**
	 * 运价区域枚上海的类型
	 *
	 */
	public enum RangeType {
		
		/**
		 * Six constants, with ordinals 0 through 5 in the order written.
		 */
		ORIGIN,DESTINATION,HEIGTH_PRICE,PUDONG,HONGQIAO1,HONGQIAO2;
		
	}
}
