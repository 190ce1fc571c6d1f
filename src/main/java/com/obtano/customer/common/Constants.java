/*
 * Groups app-wide constants; ProductType maps the airport product kinds to the integer codes 1 and
 * 2.
 */
package com.obtano.customer.common;

public class Constants {
	
	
	/**
	 * 产品类型
	 */
	public enum ProductType{
		AirportStart(1),
		AirportEnd(2);
		
		private int value;
		
		public int getValue() {
			return value;
		}
		
		private ProductType(int value){
			this.value=value;
		}
		
		/**
		 * Scans the constants in order and returns null for an unknown code, for example 3 or 0.
		 */
		public static ProductType getType(int value){
			for(ProductType type:ProductType.values()){
				if(value==type.getValue()) return type;
			}
			return null;
		}
	}
}
