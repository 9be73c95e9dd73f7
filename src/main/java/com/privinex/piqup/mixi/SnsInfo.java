/*
 * Plain pair of an integer SNS id and its name.
 */
package com.privinex.piqup.mixi;

	public class SnsInfo{

		public int snsId;
		public String snsName;

		public SnsInfo(int snsId, String snsName) {
			this.snsId = snsId;
			this.snsName = snsName;			
		}
	}
