// Stand-in for the SMS gateway client type of the billing SDK; not the real SDK. StatsReporter only
// declares a field of this type, so the class is empty.
public class ReportClient {
}
