/*
 * Holds the download configuration mapped from JSON by Gson, with nested groups for newsgroups,
 * feeds, BitTorrent and throttling settings. The two directory paths stay Base64-encoded in
 * private fields and are decoded only when read through their getters. The throttling mode string
 * is converted to ThrottlingMode on each getMode call.
 */
package fr.lorvazo.kalici.models.freebox.download;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DownloadConfig {

	@SerializedName("download_dir")
	private String downloadDir;
	public NewsConfig news;
	@SerializedName("max_downloading_tasks")
	public int maxDownloadingTasks;
	public FeedConfig feed;
	@SerializedName("use_watch_dir")
	public boolean useWatchDir;
	@SerializedName("watch_dir")
	private String watchDir;
	public BtConfig bt;
	public Throttling throttling;

	/**
	 * A null watchDir throws NullPointerException. Bytes are turned into a String using the
	 * platform default charset.
	 */
	public String getWatchDir() {
		return new String(Base64.decode(watchDir.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}

	/**
	 * Uses the same URL-safe, no-wrap Base64 decoding as getWatchDir, with the same null and
	 * charset behaviour.
	 */
	public String getDownloadDir() {
		return new String(Base64.decode(downloadDir.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}

	public class NewsConfig {
		@SerializedName("auto_repair")
		public boolean autoRepair;
		@SerializedName("auto_extract")
		public boolean autoExtract;
		@SerializedName("erase_tmp")
		public boolean eraseTmp;
		@SerializedName("lazy_par2")
		public boolean lazyPar2;
		public int port;
		public boolean ssl;
		public String user;
		public String server;
		public String password;
		public int nthreads;
	}

	public class BlockListConfig {
		public ArrayList<String> sources;
	}

	public class FeedConfig {
		@SerializedName("fetch_interval")
		public int fetchInterval;
		@SerializedName("max_items")
		public int maxItems;
	}

	public class BtConfig {
		@SerializedName("main_port")
		public int mainPort;
		@SerializedName("dht_port")
		public int dhtPort;
		@SerializedName("enable_pex")
		public boolean enablePex;
		@SerializedName("enable_dht")
		public boolean enableDht;
		@SerializedName("crypto_support")
		public String cryptoSupport;
		@SerializedName("max_peers")
		public int maxPeers;
		@SerializedName("stop_ratio")
		public int stopRatio;
		@SerializedName("announce_timeout")
		public int announceTimeout;
	}

	public class Throttling {

		/**
		 * Raw API mode string. Read it through getMode.
		 */
		private String mode;
		public ThrottlingRatio normal;
		public ThrottlingRatio slow;

		/**
		 * Upload and download rate limits for one throttling profile, normal or slow.
		 */
		public class ThrottlingRatio {
			@SerializedName("tx_rate")
			public long txRate;
			@SerializedName("rx_rate")
			public long rxRate;
		}

		public ThrottlingMode getMode() {
			return ThrottlingMode.apiValueOf(mode);
		}
	}
}
