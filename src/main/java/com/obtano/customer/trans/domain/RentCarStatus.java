package com.obtano.customer.trans.domain;

	/**
	 * Lists the steps of the car booking flow, each with a fixed int code from 0 to 3. statusOf
	 * turns a code back into its constant by linear search, and any other code, such as 4, throws
	 * IllegalArgumentException.
	 */
	public enum RentCarStatus {
		set_start_point_process(0), 
		set_end_point_process(1), 
		plan_route_process(2), 
		set_my_address_status(3);
		
		private int code;
		private RentCarStatus(int code){
			this.code = code;
		}
		/**
		 * @return the code
		 */
		public int getCode() {
			return code;
		}
		public static RentCarStatus statusOf(int code){
			RentCarStatus[] values = RentCarStatus.values();
			RentCarStatus status = null;
			for(RentCarStatus value : values){
				if(value.getCode() == code){
					status = value;
					break;
				}
			}
			if(status == null){
				throw new IllegalArgumentException("code="+ code);
			}
			return status;
		}
	}
