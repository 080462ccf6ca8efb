package com.obrifen.jdbc;

/**
 * This is master-slave mode.
 * 
 * @see com.obrifen.jdbc.config.ConfigurationManager
 */
public enum MasterSlaveMode {

    /**
     * Master Mode
     */
    MASTER,

    /**
     * Slave Mode
     */
    SLAVE;
}
