package appconfig

import config.AppConfigProvider

/**
 * The app's fixed configuration, such as the app name sent with content API requests.
 */
interface AppConfig : AppConfigProvider
