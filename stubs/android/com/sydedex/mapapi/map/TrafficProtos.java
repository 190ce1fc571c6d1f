// Stand-in for the map SDK's traffic protobuf types: the incident-type and speed enums with their wire numbers.
package com.sydedex.mapapi.map;

import com.google.protobuf.Internal;

final class TrafficProtos {
	static final class TrafficTile {
		static final class TrafficIncident {
			enum Type implements Internal.EnumLite {
				ACCIDENT(1), CONSTRUCTION(2), CONTROL(3);

				private final int number;

				Type(int number) {
					this.number = number;
				}

				public int getNumber() {
					return number;
				}

				/** null for an unknown number. */
				static Type valueOf(int number) {
					for (Type t : values())
						if (t.number == number)
							return t;
					return null;
				}
			}
		}

		static final class TrafficSegment {
			enum TrafficSpeed implements Internal.EnumLite {
				FREE(1), SLOW(2), JAMMED(3);

				private final int number;

				TrafficSpeed(int number) {
					this.number = number;
				}

				public int getNumber() {
					return number;
				}

				static TrafficSpeed valueOf(int number) {
					for (TrafficSpeed s : values())
						if (s.number == number)
							return s;
					return null;
				}
			}
		}
	}
}
