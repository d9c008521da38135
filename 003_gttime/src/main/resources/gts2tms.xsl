<?xml version="1.0" encoding="UTF-8"?>
<!--
  Converts a .gts project document into a legacy .tms project (TimeMap "Mapspace"). Used by
  ProjectSave and FileSavePlugin when a project is saved under a .tms name.

  hgis:title -> Name, the first hgis:begin / hgis:end -> Domain StartT / EndT, every hgis:layer ->
  Dataset/LocalFilePath and every hgis:project -> MapspaceFile (datasets first, as ProjectTms keeps
  them). The savers write the children of a .tms project as .tmm / .tms files, replacing the file
  name from its first dot ("a.gtm" -> "a.tmm", "a.b.gts" -> "a.tms"); the references are renamed
  the same way.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:hgis="http://www.h-gis.org/hgis"
		exclude-result-prefixes="hgis">

	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/">
		<Mapspace>
			<TMSVersion>3.0</TMSVersion>
			<Name><xsl:value-of select="/hgis:gts/hgis:title"/></Name>
			<DatasetType>Dataset</DatasetType>
			<DatasetFormat>Timemap Dataset</DatasetFormat>
			<CoordSys>Latitude/Longitude</CoordSys>
			<TimeEnabled>Yes</TimeEnabled>
			<Domain>
				<Name>MapSpace domain</Name>
				<MinX>-180</MinX>
				<MaxX>180</MaxX>
				<MinY>-90</MinY>
				<MaxY>90</MaxY>
				<StartT><xsl:value-of select="normalize-space((//hgis:begin)[1])"/></StartT>
				<EndT><xsl:value-of select="normalize-space((//hgis:end)[1])"/></EndT>
				<TimeDetail>0</TimeDetail>
			</Domain>
			<xsl:for-each select="/hgis:gts/hgis:layer">
				<Dataset>
					<LocalFilePath>
						<xsl:call-template name="rename">
							<xsl:with-param name="path" select="normalize-space(hgis:resourceFileName)"/>
							<xsl:with-param name="ext" select="'.tmm'"/>
						</xsl:call-template>
					</LocalFilePath>
				</Dataset>
			</xsl:for-each>
			<xsl:for-each select="/hgis:gts/hgis:project">
				<MapspaceFile>
					<xsl:call-template name="rename">
						<xsl:with-param name="path" select="normalize-space(hgis:resourceFileName)"/>
						<xsl:with-param name="ext" select="'.tms'"/>
					</xsl:call-template>
				</MapspaceFile>
			</xsl:for-each>
		</Mapspace>
	</xsl:template>

	<!-- Writes path with its file name cut at the first dot and ext appended; the directory part
	     (up to the last '/' or '\') is kept. A file name without a dot is written as it is. -->
	<xsl:template name="rename">
		<xsl:param name="path"/>
		<xsl:param name="ext"/>
		<xsl:choose>
			<xsl:when test="contains($path, '/') or contains($path, '\')">
				<xsl:variable name="sep">
					<xsl:choose>
						<xsl:when test="contains($path, '/')">/</xsl:when>
						<xsl:otherwise>\</xsl:otherwise>
					</xsl:choose>
				</xsl:variable>
				<xsl:value-of select="concat(substring-before($path, $sep), $sep)"/>
				<xsl:call-template name="rename">
					<xsl:with-param name="path" select="substring-after($path, $sep)"/>
					<xsl:with-param name="ext" select="$ext"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:when test="contains($path, '.')">
				<xsl:value-of select="concat(substring-before($path, '.'), $ext)"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="$path"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
