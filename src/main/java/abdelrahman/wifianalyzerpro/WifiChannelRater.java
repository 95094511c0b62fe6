package abdelrahman.wifianalyzerpro;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Central place for per-channel Wi-Fi scoring.
 */
abstract class WifiChannelRater {

	/* ------------------------------------------------------------
	   Public: models
	   ------------------------------------------------------------ */

	/**
	 * Supported Wi-Fi bands for rating:
	 *  - GHZ_24 (2.4 GHz — legacy)
	 *  - GHZ_5  (5 GHz  — U-NII-1,2,3)
	 *  - GHZ_6  (6 GHz  — Wi-Fi 6E U-NII-5/6/7)
	 */
	enum WifiBand {
		GHZ_24(24),
		GHZ_5(5),
		GHZ_6(6);

		final int bandNumber;
		WifiBand(int numeric){ this.bandNumber = numeric; }

		static WifiBand bandFromNumber(int bandNumber) {
			if (bandNumber == 5) return GHZ_5;
			if (bandNumber == 6) return GHZ_6;
			return GHZ_24; // default fallback
		}
	}

	/** Public DTO for a scored channel. */
	static final class ChannelScore {
		final int channel;          // band-native channel id/number
		final int frequency;        // center frequency (MHz)
		final double score;         // higher = more load (interference)
		final int quality;          // 0..100 (100 = clear)
		final int overlapCount;
		final boolean nonOverlapping; // true on 2.4: 1/6/11 or 1/5/9/13 (EU)
		final boolean preferredScanning; // true on 6 GHz: channels 5 + 16k

		ChannelScore(int channel, int frequency, double score, int quality, int overlapCount,
		             boolean nonOverlapping, boolean preferredScanning) {
			this.channel = channel;
			this.frequency = frequency;
			this.score = score;
			this.quality = quality;
			this.overlapCount = overlapCount;
			this.nonOverlapping = nonOverlapping;
			this.preferredScanning = preferredScanning;
		}
	}

	/** Public DTO for a full band analysis. */
	static final class ChannelAnalysis {
		final WifiBand band;
		final List<ChannelScore> channels;
		final ChannelScore bestChannel;
		final ChannelScore selectedChannel;
		final int networkCount;

		ChannelAnalysis(WifiBand band, List<ChannelScore> channels, ChannelScore bestChannel,
		                ChannelScore selectedChannel, int networkCount) {
			this.band = band;
			this.channels = channels;
			this.bestChannel = bestChannel;
			this.selectedChannel = selectedChannel;
			this.networkCount = networkCount;
		}
	}

    /* ------------------------------------------------------------
       Tuning
       ------------------------------------------------------------ */

    // dBm range mapped onto the 0..100 quality scale.
	static volatile double MIN_RSSI_DBM = -92.0;
	static volatile double MAX_RSSI_DBM = -40.0;

	// Stronger penalty for neighbors NOT in the same logical slot (off-center).
	static volatile double OUT_OF_SLOT_PENALTY = 1.15;

	/* ------------------------------------------------------------
	   Public: analysis API
	   ------------------------------------------------------------ */

	/**
	 * Analyze a single band, scoring each channel. If {@code selectedSsid} is non-empty and matches
	 * an AP in this band, we mark {@code selectedChannel} for UI. If {@code hideSelf} is true, that AP
	 * is excluded from scoring.
	 */
	static ChannelAnalysis analyzeChannels(List<AccessPoint> wifiList,
	                                       WifiBand band,
	                                       String selectedSsid,
	                                       boolean hideSelf,
	                                       boolean use2_4SpacingPlan /* 5 MHz (EU) if true, else 20 MHz (US) */) {

		final int[] channels = channelsOf(band);

		// Cache intervals + linear weights for quick overlap math.
		ArrayList<float[]> nets = new ArrayList<>();
		String connectedSsid = selectedSsid;
		int networkCount = 0;
		int selectedChannelNumber = Integer.MIN_VALUE;

		for (AccessPoint ap : wifiList) {
			if (ap == null) continue;
			if (ap.getBand() != band.bandNumber) continue; // filter to requested band
			if (ap.getLevel() == 0) continue; // ignore invalid RSSI

			networkCount++;

			boolean isConnectedAp = (connectedSsid != null) && !connectedSsid.isEmpty() && connectedSsid.equalsIgnoreCase(ap.getSsid());
			if (isConnectedAp) {
				selectedChannelNumber = ap.getChannel();
			}
			if (isConnectedAp && hideSelf) continue;

			// dBm for linear conversion
			int dbm;
			if (ap.getLevel() < 0) {
				dbm = ap.getLevel();
			} else {
				dbm = ap.getLevel(); // safety
			}

			float center = centerFrequencyOf(ap, band);
			float half = ap.getChannelWidth() / 2.0f;
			float start = center - half;
			float end   = center + half;

			// linear weight: 10^(dBm/10)
			float weight = (float) Math.pow(10.0, dbm / 10.0);
			nets.add(new float[]{ start, end, weight });
		}

		ArrayList<ChannelScore> out = new ArrayList<>(channels.length);

		for (int channel : channels) {
			final int frequency = frequencyOf(band, channel);
			final float chStart = frequency - 10.0f; // ~20 MHz wide
			final float chEnd   = frequency + 10.0f;

			int overlapCount = 0;
			double load = 0.0;

			for (float[] net : nets) {
				float overlap = Math.min(chEnd, net[1]) - Math.max(chStart, net[0]);
				if (overlap <= 0) continue;

				double fraction = Math.min(1.0, overlap / 20.0); // occupied portion of the channel
				float kStart = net[0], kEnd = net[1];
				float kCenter = kStart + (kEnd - kStart) / 2f;
				boolean isInCenter = Math.abs(kCenter - frequency) < 2.5f;
				if (!isInCenter) {
					fraction = Math.min(1.0, fraction * OUT_OF_SLOT_PENALTY);
				}

				load += fraction * net[2]; // add weighted linear power
				overlapCount++;
			}

			int quality = toQualityPercent(load);
			out.add(new ChannelScore(channel, frequency, load, quality, overlapCount,
					isNonOverlapping(band, channel, use2_4SpacingPlan),
					isPreferredScanning(band, channel)));
		}

		// Prefer the cleanest “non-overlap” channel on 2.4; otherwise global minimum load.
		ChannelScore bestChannel = pickBestChannel(band, out, use2_4SpacingPlan);
		ChannelScore selectedChannel = null;
		if (selectedChannelNumber != Integer.MIN_VALUE) {
			for (ChannelScore channelScore : out) {
				if (channelScore.channel == selectedChannelNumber) {
					selectedChannel = channelScore;
					break;
				}
			}
		}

		return new ChannelAnalysis(band, out, bestChannel, selectedChannel, networkCount);
	}

	/** Returns true if there is any AP on 2.4 with a valid signal on channel 12 or above (informational). */
	static boolean hasStrongBand24(List<AccessPoint> wifiList) {
		for (AccessPoint ap: wifiList) {

			if (ap==null) {
				continue;
			}

			if (ap.getBand()==24 && ap.getLevel()!=0 && ap.getChannel()>=12 ) {
				return true;
			}

		}
		return false;
	}

	/* ------------------------------------------------------------
	   Internals: geometry & math
	   ------------------------------------------------------------ */

	private static float centerFrequencyOf(AccessPoint ap, WifiBand band) {
		return ap.getChannelWidth()>20 ? ap.getCenterFrequency() > 0 ? ap.getCenterFrequency() : ap.getFrequency() > 0  ? ap.getFrequency() : frequencyOf(band,ap.getChannel()) : ap.getFrequency() > 0  ? ap.getFrequency() : frequencyOf(band,ap.getChannel());


	}

	/** Compares two channel scores for a band (lower score is better). */
	private static boolean isBetterChannel(WifiBand band, ChannelScore challenger, ChannelScore incumbent) {
		if (challenger.score < incumbent.score - 1e-12) return true;
		if (challenger.score > incumbent.score + 1e-12) return false;
		return (band == WifiBand.GHZ_6) && challenger.preferredScanning && !incumbent.preferredScanning;
	}

	/** Channel lists per band (keep in one place). */
	private static int[] channelsOf(WifiBand band) {
		switch (band) {
			case GHZ_24:
				return IntStream.rangeClosed(1,13).toArray(); // 1..13 (legacy)
			case GHZ_5:
				return new int[]{
						36, 40, 44, 48, 52, 56, 60, 64,
						100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144,
						149, 153, 157, 161, 165
				};
			case GHZ_6:
				// U-NII-5/6/7 (approx channels mapped: 1..233 step 4)
				return IntStream.range(1,60)
						.map(x -> 1 + (x-1)*4)
						.toArray();
		}
		return new int[0];
	}

	/** Center frequency (MHz) for a band + channel. */
	private static int frequencyOf(WifiBand band, int channel) {
		switch (band) {
			case GHZ_24:
				return (channel == 14) ? 2484 : (2407 + 5 * channel);
			case GHZ_5:
				return (5000 + 5 * channel);
			case GHZ_6:
				// 6 GHz center (approx) from channel index: freq ~= 5950 + 5*channel
				return (5950 + 5 * channel);
		}
		return 0;
	}

	/**
	 * 2.4 GHz: prefer channels where 20 MHz planes don’t overlap.
	 * - US 20 MHz: 1, 6, 11
	 * - EU 5 MHz spacing plan often cited as 1, 5, 9, 13
	 */
	private static boolean isNonOverlapping(WifiBand band, int channel, boolean use2_4SpacingPlan) {
		if (band != WifiBand.GHZ_24) return false;
		if (use2_4SpacingPlan) return channel == 1 || channel == 5 || channel == 9 || channel == 13;
		return channel == 1 || channel == 6 || channel == 11;
	}

	/** On 6 GHz, you may prefer “scanning” channels: 5 and 5+16k. */
	private static boolean isPreferredScanning(WifiBand band, int channel) {
		return band == WifiBand.GHZ_6 && (channel >= 5) && ((channel - 5) % 16 == 0);
	}

	/** Choose “best” channel by score; on 2.4, prefer non-overlapping candidates first. */
	private static ChannelScore pickBestChannel(WifiBand band,
	                                           List<ChannelScore> channels,
	                                           boolean use2_4SpacingPlan) {
		if (channels.isEmpty()) return null;

		ChannelScore best = null;

		// Pass 1: prefer non-overlapping on 2.4
		for (ChannelScore channelScore : channels) {
			if (band == WifiBand.GHZ_24 && !channelScore.nonOverlapping) continue;
			if (best == null || isBetterChannel(band, channelScore, best)) best = channelScore;
		}

		// Pass 2: if none qualified, take global minimum with the same tie-break
		if (best == null) {
			for (ChannelScore channelScore : channels) {
				if (best == null || isBetterChannel(band, channelScore, best)) best = channelScore;
			}
		}
		return best;
	}

	/** Map linear load to 0..100 using (MIN_RSSI_DBM..MAX_RSSI_DBM) clamp. */
	private static int toQualityPercent(double linearPower) {
		if (linearPower <= 0) return 100;
		double dbm = 10.0 * Math.log10(linearPower);
		double q = (dbm - MAX_RSSI_DBM) / (MIN_RSSI_DBM - MAX_RSSI_DBM);
		if (q < 0) q = 0;
		if (q > 1) q = 1;
		return (int) Math.round(q * 100.0);
	}
}
