/*
 * Inserts seven RentOrder rows through a RentOrderDao on the application context. It then checks
 * each paged query's status filter and sort order, and that page numbers start at 1.
 */
package com.obtano.customer.report.database.dao;

import static org.junit.Assert.*;

import com.obtano.customer.report.database.entity.RentOrder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RentOrderDaoTest {

	private static void add(RentOrderDao dao, int status, String orderCarTime, String getOnCarTime, String getOffCarTime) {
		RentOrder order = new RentOrder();
		order.setOrderStatus(status);
		order.setOrderCarTime(orderCarTime);
		order.setGetOnCarTime(getOnCarTime);
		order.setGetOffCarTime(getOffCarTime);
		dao.insert(order);
	}

	@Test
	public void pagesByStateAndOrder() {
		RentOrderDao dao = new RentOrderDao(RuntimeEnvironment.getApplication());
		// Seven orders: booked and sent are waiting, one is in service, two are finished, and one
		// each is canceled and unsubscribed.
		add(dao, RentOrder.BOOKED_CAR, "2013-01-01 08:00", "2013-01-03 09:00", null);
		add(dao, RentOrder.SENT_CAR, "2013-01-01 09:00", "2013-01-02 09:00", null);
		add(dao, RentOrder.IN_SERVICE, "2013-01-01 10:00", "2013-01-01 11:00", null);
		add(dao, RentOrder.FINISHED_ORDER, "2012-12-01 08:00", "2012-12-01 09:00", "2012-12-01 10:00");
		add(dao, RentOrder.FINISHED_ORDER, "2012-12-02 08:00", "2012-12-02 09:00", "2012-12-02 10:00");
		add(dao, RentOrder.CANCELED_ORDER, "2012-11-01 08:00", null, null);
		add(dao, RentOrder.UNSUBSCRIBED_CAR, "2012-11-02 08:00", null, null);

		List<RentOrder> waiting = dao.queryWaitExecuteRentOrderByPage(1, 10);
		assertEquals(2, waiting.size());
		// The waiting query sorts by getOnCarTime ascending, so the sent order boards earlier and
		// comes first. Page 2 of size 1 is then the booked order.
		assertEquals(RentOrder.SENT_CAR, waiting.get(0).getOrderStatus());
		assertEquals("2013-01-03 09:00", dao.queryWaitExecuteRentOrderByPage(2, 1).get(0).getGetOnCarTime());
		assertEquals(1, dao.queryInServiceRentOrderByPage(1, 10).size());
		// Finished orders come newest getOffCarTime first, so page 1 of size 1 is the later of the
		// two.
		assertEquals("2012-12-02 10:00", dao.queryFinishedRentOrderByPage(1, 1).get(0).getGetOffCarTime());
		List<RentOrder> canceled = dao.queryCanceledRentOrderByPage(1, 10);
		// Canceled and unsubscribed orders share one query sorted by orderCarTime descending, so
		// the later unsubscribed order leads.
		assertEquals(RentOrder.UNSUBSCRIBED_CAR, canceled.get(0).getOrderStatus());
		assertEquals(RentOrder.CANCELED_ORDER, canceled.get(1).getOrderStatus());
		// All seven are sorted by orderCarTime descending; the in-service order has the latest
		// one.
		assertEquals("2013-01-01 10:00", dao.queryAllRentOrderByPage(1, 3).get(0).getOrderCarTime());
		// 7 orders in pages of 3 split 3, 3, 1, so page 3 holds one.
		assertEquals(1, dao.queryAllRentOrderByPage(3, 3).size());
		// Only one order is in service, so page 2 is past the end. For that page the query returns
		// null, not an empty list.
		assertNull(dao.queryInServiceRentOrderByPage(2, 10));
	}
}
