package com.brabelia.jdbc.sybase;

import com.brabelia.jdbc.base.BaseLocalMessages;

/**
 * The message texts of the Sybase driver; its numbers (7000 to 7999) are those of
 * SybaseImplConnection: 7001 socket not closed, 7021 no port, 7030 bad encryption method, 7031 SSL
 * failed.
 */
public class SybaseLocalMessages extends BaseLocalMessages {
}
