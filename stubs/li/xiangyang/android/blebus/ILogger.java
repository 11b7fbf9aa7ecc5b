// Stand-in for the unserved li.xiangyang blebus library: the logger the bus writes its own log to.
package li.xiangyang.android.blebus;

public interface ILogger {
	void error(Object message);

	void debug(Object message);

	void info(Object message);

	void warn(Object message);
}
