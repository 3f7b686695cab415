/**
 * Builds a comma-separated event string of the form
 * GID:item,CID:content,TID:type,PID:user,VID:version, appending ,P:channel only when channelId is
 * non-null and not blank after trimming. reportEvent increments requestCount, prefixes the string
 * with serverId and hands it with peerId to sendRequest, which returns true without using its
 * arguments.
 */
public class StatsReporter {
	public static int requestCount = 0;
	static ReportClient client = null;
	static int pendingCount = 0;
	
	public static String baseUrl = "";
	public static int errorCount = 0;
	
	public static boolean sendRequest(String url, String result)
	{
		return true;
	}
	
	public static boolean reportEvent(String serverId, String peerId,
			int itemId, String contentId, int userId, int versionId, int typeId, String channelId)
	{
		StringBuffer request = new StringBuffer();
		request.append("GID:");
		request.append(itemId);
		request.append(',');
		request.append("CID:");
		request.append(contentId);
		request.append(',');
		request.append("TID:");
		request.append(typeId);
		request.append(',');
		request.append("PID:");
		request.append(userId);
		request.append(',');
		request.append("VID:");
		request.append(versionId);
		
		// With additional data
		if (channelId != null && !"".equals(channelId.trim())) {
			request.append(',');
			request.append("P:");
			request.append(channelId);
		}
		
		// Prefix the request and pass it on
		requestCount++;
		return sendRequest(serverId + request.toString(), peerId);
	}
}
