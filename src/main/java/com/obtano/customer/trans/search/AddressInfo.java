package com.obtano.customer.trans.search;

import com.sydedex.mapapi.core.GeoPoint;

/**
 * 地址基本信息
 *
 */
public class AddressInfo 
{
    
    private String name;
    private GeoPoint point;
    
    /**
     * 构造函数
     * @param name  地址名
     * @param longX   经度
     * @param latY   纬度
     */
    public AddressInfo(String name, double longX, double latY)
    {
        this.name = name;
        // Degrees scaled by 1e6 and truncated, not rounded: 116.3974 gives about 116397400,
        // possibly one less.
        this.point = new GeoPoint((int)(longX*1E6), (int)(latY*1E6));
    }
    
    /**
     * 构造函数
     * @param name  地址名
     * @param longE6X   经度 E6
     * @param latE6Y   纬度 E6
     */
    public AddressInfo(String name, int longE6X, int latE6Y)
    {
        this.name = name;
        this.point = new GeoPoint(longE6X, latE6Y);
    }
    
    /**
     * 构造函数
     * @param name  地址名
     * @param point   GeoPoint
     */
    public AddressInfo(String name, GeoPoint point)
    {
        this.name = name;
        this.point = point;
    }

    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * 经度
     * @return 经度
     */
    public double getLongX()
    {
    	// Back to degrees: 116397400 gives 116.3974.
    	return getPoint().getLongitudeE6()/1000000.0;
    }
    
    /**
     * 纬度
     * @return 纬度
     */
    public double getLatY()
    {
    	return getPoint().getLatitudeE6()/1000000.0;
    }
    
    public GeoPoint getPoint()
    {
        return point;
    }
    public void setPoint(GeoPoint point)
    {
        this.point = point;
    }
    
    @Override
    public boolean equals(Object other){
    	boolean equals = false;
    	// Requires the same runtime class. A null name or point never compares equal, not even to
    	// itself.
    	if(other != null && other.getClass().getName().equals(this.getClass().getName())){
    		AddressInfo anotherInfo = (AddressInfo)other;
    		if(anotherInfo.getName() != null && anotherInfo.getName().equals(getName())
    				 && anotherInfo.getPoint() != null && anotherInfo.getPoint().equals(getPoint())){
    			equals = true;
    		}
    	}
    	return equals;
    }
    
}
