/*
 * Registered through PurchaseManager.addPurchaseListener to receive each PurchaseMessage it
 * reports.
 */
package com.telvinix.purchase.manager;

import com.telvinix.message.PurchaseMessage;

public interface PurchaseOperationListener {
	void OnPurchaseOperationComplete(PurchaseMessage message);
}
