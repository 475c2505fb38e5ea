package jovic.milan.transformations

/** The centre crop that the store's banners and onboarding slides ask for under this name. */
typealias CropTransformation = CenterCropTransformation
