/*
 * Lets protobuf map wire numbers to TrafficSpeed values by delegating each one to
 * TrafficSpeed.valueOf(int).
 */
package com.sydedex.mapapi.map;

import com.google.protobuf.Internal;

class TrafficSpeedLiteMap implements Internal.EnumLiteMap<TrafficProtos.TrafficTile.TrafficSegment.TrafficSpeed> {
    @Override
    public TrafficProtos.TrafficTile.TrafficSegment.TrafficSpeed findValueByNumber(int number) {
        return TrafficProtos.TrafficTile.TrafficSegment.TrafficSpeed.valueOf(number);
    }
}
