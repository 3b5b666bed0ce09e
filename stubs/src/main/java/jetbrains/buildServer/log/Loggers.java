// Stand-in for TeamCity's server loggers (the host program can't be had): the server log goes to
// java.util.logging.
package jetbrains.buildServer.log;

import java.util.logging.Logger;

public final class Loggers {
    public static final Log SERVER = new Log(Logger.getLogger("jetbrains.buildServer.SERVER"));

    public static final class Log {
        private final Logger logger;

        Log(Logger logger) {
            this.logger = logger;
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void warn(String msg) {
            logger.warning(msg);
        }

        public void error(String msg) {
            logger.severe(msg);
        }
    }
}
