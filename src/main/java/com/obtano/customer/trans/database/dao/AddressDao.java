/*
 * Keeps remembered addresses in a table through BaseDao. Each address is identified by its exact
 * latitude/longitude pair in E6 units. insertHistoryAddress updates the row matching those
 * coordinates or inserts a new one, and adds one to its frequency count. The two paged queries
 * filter by a city name prefix. Common addresses are sorted by frequency and history addresses by
 * update time.
 */
package com.obtano.customer.trans.database.dao;

import android.content.Context;

import com.obtano.customer.common.database.dao.BaseDao;
import com.obtano.customer.trans.database.entity.Address;

import java.util.List;

public class AddressDao  extends BaseDao<Address>{
	public AddressDao(Context context) {
		super(context);
	}
	
	/**
	 * 保存当前用户查看某个地址的历史，以备下次查看时常常用。
	 */
	public void insertHistoryAddress(String city, String title,
			int latitudeE6, int longitudeE6) {

		// && binds tighter than ||, so coordinates are rejected only when both are ≤ 0; latitude 0
		// with longitude 5 still passes.
		if(city == null || title == null 
				|| "".equals(city.trim()) || "".equals(title.trim()) 
				|| latitudeE6 <=0 && longitudeE6 <=0){
			return;
		}

		// The lookup matches the exact coordinates only, so a title or city change at the same
		// point updates the existing row.
		Address oldAddress = queryWithLatitudeE6AndLongitudeE6(latitudeE6,
				longitudeE6);
		if (oldAddress != null) {//原来存在,更新记录
			oldAddress.setTitle(title);
			oldAddress.setCity(city);
			oldAddress.setFrequency(oldAddress
					.getFrequency() + 1);
			// An existing row may have come from elsewhere; it is marked as history here so that
			// queryHistoryAddressByPageWithCity returns it.
			oldAddress.setHistoryAddressType(1);//标记为历史地址
			oldAddress.setUpdateTime(dateService.now().toLocaleString());
			update(oldAddress);
		} else {//原来不存在,新插入此记录
			Address newAddress = new Address();
			newAddress.setCity(city);
			newAddress.setCreateTime(dateService.now()
					.toLocaleString());
			newAddress.setUpdateTime(dateService.now()
					.toLocaleString());
			newAddress.setFrequency(1);
			newAddress.setLatitudeE6(latitudeE6);
			newAddress.setLongitudeE6(longitudeE6);
			newAddress.setTitle(title);
			newAddress.setHistoryAddressType(1);
			insert(newAddress);
		}

	}

	/**
	 * 根据目的地城市名称前缀，分页取出出行最常用的目的地。
	 *
	 * @param cityNamePrefix
	 * 			所设置的目的地城市名称前缀
	 * @param pageNumber
	 * 			从第一页起
	 * @param pageItemCount
	 * 			一页的记录行数
	 */
	public List<Address> queryCommonAddressByPageWithCity(
			String cityNamePrefix, int pageNumber, int pageItemCount) {

		// The prefix gets "%" appended, so "San" matches any city starting with "San".
		return queryByPage(true, "city LIKE ? and "//根据传入的城市名称去地址表里进行查询
				+ "commonAddressType=?",
				new String[] { cityNamePrefix + "%", String.valueOf(1) },
				null, null, "frequency DESC", pageNumber, pageItemCount);
	}

	/**
	 * 根据目的地城市名称前缀，分页取出用户看过的历史目的地。
	 * 
	 * @param cityNamePrefix
	 * 			所设置的目的地城市名称前缀
	 * @param pageNumber
	 * 			从第一页起
	 * @param pageItemCount
	 * 			一页的记录行数
	 */
	public List<Address> queryHistoryAddressByPageWithCity(
			String cityNamePrefix, int pageNumber, int pageItemCount) {
		return queryByPage(true,
				"city LIKE ? and historyAddressType=?",//根据传入的城市名称去地址表里进行查询
				new String[] { cityNamePrefix + "%", String.valueOf(1) },
				null, null, "updateTime DESC", pageNumber, pageItemCount);
	}

	/**
	 * 根据入参中的经纬度，查询出指定的地址信息
	 * 
	 * @param latitudeE6
	 * 			请求的纬度
	 * @param longitudeE6
	 * 			请求的经度
	 */
	public Address queryWithLatitudeE6AndLongitudeE6(int latitudeE6,
			int longitudeE6) {
		return getOnlyEntity(query("latitudeE6=? and longitudeE6=?",
				new String[] { String.valueOf(latitudeE6),
						String.valueOf(longitudeE6) }, null, null, null));
	}
	
}
