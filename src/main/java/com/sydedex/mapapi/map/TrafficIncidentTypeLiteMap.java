/*
 * Lets protobuf decode incident type numbers read from the wire by delegating each one to
 * Type.valueOf(int).
 */
package com.sydedex.mapapi.map;

import com.google.protobuf.Internal;

class TrafficIncidentTypeLiteMap implements Internal.EnumLiteMap<TrafficProtos.TrafficTile.TrafficIncident.Type> {
    @Override
    public TrafficProtos.TrafficTile.TrafficIncident.Type findValueByNumber(int number) {
        return TrafficProtos.TrafficTile.TrafficIncident.Type.valueOf(number);
    }
}
