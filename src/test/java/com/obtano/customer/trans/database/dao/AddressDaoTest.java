/*
 * Checks that AddressDao holds seeded common addresses and merges repeated history inserts at the
 * same coordinates into one row.
 */
package com.obtano.customer.trans.database.dao;

import static org.junit.Assert.*;

import com.obtano.customer.trans.database.entity.Address;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressDaoTest {

	@Test
	public void airportsAreSeededAndARepeatVisitUpdatesOneHistoryRow() {
		AddressDao dao = new AddressDao(RuntimeEnvironment.getApplication());
		// Three common addresses for 上海 exist before anything is inserted.
		assertEquals(3, dao.queryCommonAddressByPageWithCity("上海", 1, 10).size());

		dao.insertHistoryAddress("上海", "人民广场", 31230000, 121470000);
		// Same coordinates with a new title update the existing row: the latest title wins, and
		// the frequency counts both visits.
		dao.insertHistoryAddress("上海", "人民广场站", 31230000, 121470000);

		List<Address> history = dao.queryHistoryAddressByPageWithCity("上海", 1, 10);
		assertEquals(1, history.size());
		assertEquals("人民广场站", history.get(0).getTitle());
		assertEquals(2, history.get(0).getFrequency());
		assertNotNull(history.get(0).get_id());
	}
}
