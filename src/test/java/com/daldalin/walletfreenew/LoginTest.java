package com.daldalin.walletfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppDriver {

	@Test
	public void firstRunCreatesPasswordAndImportsSamples() throws Exception {
		Wallet w = firstRun("secret1");
		assertEquals(17, Wallet.types.size());
		assertTrue(Wallet.db.checkPassword("secret1"));
		assertEquals("[ALL, bank, internet]", rows(w).toString());
	}
}
