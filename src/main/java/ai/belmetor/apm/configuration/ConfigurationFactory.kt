/*
 * Declares an empty factory type and its implementation, both without members.
 */
package ai.belmetor.apm.configuration

interface ConfigurationFactory

class ConfigurationFactoryImpl : ConfigurationFactory
