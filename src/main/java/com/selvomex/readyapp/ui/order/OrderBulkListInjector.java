/*
 * Static setters that fill the package-visible orderManager, database and reader fields of an
 * OrderBulkListFragment. The fragment's loaders and callbacks read these fields, so all three must
 * be set before it loads or resumes.
 */
package com.selvomex.readyapp.ui.order;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderManager;

public final class OrderBulkListInjector {
	
	public static void setOrderManager(OrderBulkListFragment fragment, OrderManager r) {
		fragment.orderManager = r;
	}
	
	public static void setDatabase(OrderBulkListFragment fragment, PersistenceManager d) {
		fragment.database = d;
	}

	public static void setReader(OrderBulkListFragment fragment, ReaderManager r) {
		fragment.reader = r;
	}

}
