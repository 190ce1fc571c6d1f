/*
 * Reads pages of RentOrder rows through the inherited queryByPage, one method per order list. Each
 * method groups RentOrder status codes into an orderStatus filter and picks a sort column, while
 * queryAllRentOrderByPage applies no filter. Every status code from 0 to 5 falls in exactly one of
 * the filtered lists.
 */
package com.obtano.customer.report.database.dao;

import android.content.Context;

import com.obtano.customer.common.database.dao.BaseDao;
import com.obtano.customer.report.database.entity.RentOrder;

import java.util.List;

public class RentOrderDao extends BaseDao<RentOrder>{

	
	public RentOrderDao(Context context) {
		super(context);
	}

	public List<RentOrder>queryAllRentOrderByPage(int pageNumber,int pageItemCount){
		
		// No filter, so orders with any status value, including ones outside 0 to 5, appear here.
		return this.queryByPage(null, null, (String)null, (String)null, "orderCarTime DESC", pageNumber, pageItemCount); 
	}
	
	public List<RentOrder>queryWaitExecuteRentOrderByPage(int pageNumber,int pageItemCount){
		// Binds "0" and "1" (booked and sent) to the two placeholders, and these waiting orders
		// are sorted by getOnCarTime ascending.
		String[] whereArgs = { String.valueOf(RentOrder.BOOKED_CAR),String.valueOf(RentOrder.SENT_CAR) };
		
		return this.queryByPage("orderStatus in (?,?)", whereArgs, (String)null, (String)null, "getOnCarTime", pageNumber, pageItemCount);
		
	}
	
	public List<RentOrder>queryInServiceRentOrderByPage(int pageNumber,int pageItemCount){
		String whereClause = "orderStatus = ?";
		String[] whereArgs = { String.valueOf(RentOrder.IN_SERVICE) };
		return this.queryByPage(whereClause, whereArgs, (String)null, (String)null, "getOnCarTime", pageNumber, pageItemCount); 
	}
	
	public List<RentOrder>queryFinishedRentOrderByPage(int pageNumber,int pageItemCount){
		int status = RentOrder.FINISHED_ORDER;
		String whereClause = "orderStatus = ?";
		String[] whereArgs = new String[] {String.valueOf(status)};
		String orderBy = "getOffCarTime DESC";
		
		return this.queryByPage(whereClause, whereArgs, (String)null, (String)null, orderBy, pageNumber, pageItemCount);
	}
	
	public List<RentOrder>queryCanceledRentOrderByPage(int pageNumber,int pageItemCount){
		// Canceled (4) and unsubscribed (2) orders share one list, ordered by orderCarTime
		// descending.
		String[] whereArgs = { String.valueOf(RentOrder.CANCELED_ORDER),String.valueOf(RentOrder.UNSUBSCRIBED_CAR) };
		
		return this.queryByPage("orderStatus in (?,?)", whereArgs, (String)null, (String)null, "orderCarTime DESC", pageNumber, pageItemCount);
		
	}
	
}
