// Stand-in for the Sourcepoint CMP library (not served here): environment, privacy manager tab and the
// user's action, as the app uses them.
package com.sourcepoint.cmplibrary.model

enum class CampaignsEnv { STAGE, PUBLIC }

enum class PMTab { DEFAULT, PURPOSES }

enum class ActionType { ACCEPT_ALL, REJECT_ALL, SAVE_AND_EXIT, SHOW_OPTIONS, MSG_CANCEL }

class ConsentAction(val actionType: ActionType)
