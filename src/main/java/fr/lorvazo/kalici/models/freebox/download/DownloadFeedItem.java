/*
 * Holds one item of a download feed. Order.DATE sorts items by pub_ts, ascending as is, or
 * reversed through descending so the largest pub_ts comes first.
 */
package fr.lorvazo.kalici.models.freebox.download;

import java.util.Collections;
import java.util.Comparator;

public class DownloadFeedItem {
	
	public int id; 
	public int feed_id;
	public String link;
	public String title;
	public String desc;
	public String author;
	public boolean is_read;
	public boolean is_downloaded;
	public String enclosure_url;
	public String enclosure_type;
	public long enclosure_length;
	public long pub_ts; 
	public long fetch_ts;
	
	public enum Order implements Comparator<DownloadFeedItem>{
		DATE{
			@Override
			public int compare(DownloadFeedItem lhs, DownloadFeedItem rhs) {
				// Boxes lhs.pub_ts to use Long.compareTo, which cannot overflow the way
				// subtracting two longs into an int result could.
				return Long.valueOf(lhs.pub_ts).compareTo(rhs.pub_ts);
			}
		};
		
		public Comparator<DownloadFeedItem> ascending() {
			return this;
		}
		
		public Comparator<DownloadFeedItem> descending() {
			return Collections.reverseOrder(this);
		}
		
	};

}
