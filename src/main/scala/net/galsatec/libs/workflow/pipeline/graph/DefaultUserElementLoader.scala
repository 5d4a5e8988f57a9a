package net.galsatec.libs.workflow.pipeline.graph

/**
  * In case nothing is specified
  */
class DefaultUserElementLoader extends UserElementLoaderApi {

}
