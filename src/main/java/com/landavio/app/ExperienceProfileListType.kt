/*
 * Captures List<ExperienceProfile> as a Gson TypeToken so that generic list parsing keeps its
 * element type.
 */
package com.landavio.app

import com.google.gson.reflect.TypeToken

class ExperienceProfileListType : TypeToken<List<ExperienceProfile>>()
