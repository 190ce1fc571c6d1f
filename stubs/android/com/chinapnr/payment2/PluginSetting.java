// Stand-in for the payment plug-in's settings: the pay page address and the service phone, handed over as an Intent extra.
package com.chinapnr.payment2;

import java.io.Serializable;

public class PluginSetting implements Serializable {
	private static final long serialVersionUID = 1L;
	final String payUrl;
	final String servicePhone;

	public PluginSetting(String payUrl, String servicePhone) {
		this.payUrl = payUrl;
		this.servicePhone = servicePhone;
	}
}
